/*
 * Validates a downloaded APK before it is offered for install. verify first bounds the file size,
 * then calls inspect, which reads the archive through the PackageManager to find its edition,
 * version and the install items its manifest supports. verify then collects the native ABIs from
 * the zip, checks them and the minimum SDK against the device profile, and hashes the file. When a
 * release is given, it compares the APK with that release's manifest, and it verifies the
 * signature last. The checks made here end in an exception, not a return value, when they fail.
 */
package update;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.BaseBundle;
import android.os.Build;

import app.collect.ArraysKt;
import app.collect.IterableWrapper;
import app.io.ResultMapper;
import kotlin.text.Regex;
import kotlin.jvm.internal.Intrinsics;
import app.security.SecurityKt;
import app.security2.SecurityUtils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipFile;

import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

/**
 * Checks a downloaded CyteBex TV APK before it is offered for install: size, identity, device fit,
 * manifest match and signature.
 */
public final class ApkVerifier {
    /**
     * Group 1 captures the directory between lib/ and the .so file name; for
     * lib/arm64-v8a/libcore.so it is arm64-v8a.
     */
    public static final Regex libPattern = new Regex("lib/([^/]+)/[^/]+\\.so");

    public final Context context;

    public ApkVerifier(Context context) {
        this.context = context;
    }

    /**
     * The order matters: the cheap size test runs before any parsing, the manifest comparison
     * needs the digest computed here, and the signature is checked only after the file has matched
     * the requested release.
     */
    public final ReadyApk verify(File file, TvProfile profile, Edition selected, TvRelease release)
            throws IOException, NoSuchAlgorithmException, CertificateEncodingException {
        // Accepts 1 to 134217728 bytes, that is up to 128 MiB, so an empty or oversized file is
        // rejected before the PackageManager parses it.
        if (1 > file.length() || file.length() >= 134217729) {
            throw new IllegalArgumentException("安装包为空或超过大小限制。".toString());
        }
        ApkIdentity identity = inspect(file);
        long versionCode = identity.code;
        String versionName = identity.version;
        // A blank version name or a version code of zero or less leads to the unreadable-version
        // error in the else branch.
        if (!StringsKt.isBlank(versionName) && versionCode > 0) {
            // Collect the ABIs of the native libraries packed in the APK
            ZipFile zipFile = new ZipFile(file);
            Set abis;
            try {
                Enumeration entries = zipFile.entries();
                Intrinsics.checkNotNullExpressionValue(entries, "entries(...)");
                Sequence filter = SequencesKt.constrainOnce(
                        new IterableWrapper(2, CollectionsKt.iterator(entries)));
                // constrainOnce allows the entry sequence to be walked only once. toSet keeps each
                // ABI once, however many libraries it holds.
                abis = SequencesKt.toSet(SequencesKt.mapNotNull(filter, new ResultMapper(3)));
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    // Runs in finally, so the zip is handed to closeAndSuppress together with the
                    // pending error before that error propagates.
                    SecurityKt.closeAndSuppress(zipFile, th);
                }
            }
            // Reached only after a successful scan, because the catch path always rethrows, so the
            // zip is closed exactly once on either path.
            zipFile.close();
            // Compatibility is checked before hashing, so an APK that cannot run on this device
            // fails without being hashed.
            profile.requireCompatible(identity.minSdk, abis);
            String digest = SecurityUtils.sha256Hex(file);
            if (release != null) {
                // Looks up the entry for the edition the user picked, not the one found inside the
                // APK; the two are compared below.
                ReleaseApk apk = (ReleaseApk) release.packages.get(selected);
                if (apk == null) {
                    throw new IllegalStateException("正式清单缺少所选版别。".toString());
                }
                Long l = apk.code;
                // The code check is skipped when the manifest has no code. GitHub releases built
                // in ReleaseFetcher leave it null, while the site manifest always sets a value
                // above zero.
                if (identity.edition != selected || !versionName.equals(release.version)
                        || (l != null && l.longValue() != versionCode) || !apk.sha256.equals(digest)) {
                    throw new IllegalArgumentException("安装包与本次确认的官方版本不一致。".toString());
                }
            }
            // Runs last, on a file that already matches its expected digest whenever a release was
            // given.
            SecurityKt.verifyApkSignature(file, profile.api);
            return new ReadyApk(file, identity, digest, abis);
        } else {
            throw new IllegalArgumentException("无法读取安装包的版本信息。".toString());
        }
    }

    /**
     * Builds an ApkIdentity from the archive's package metadata without installing it; verify
     * takes the edition, version, minimum SDK and install items from it.
     */
    public final ApkIdentity inspect(File file) throws IOException {
        // Metadata is needed for the variant mark, receivers and services for the install-item
        // checks, and permissions for the requested-permission set.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
                file.getPath(),
                PackageManager.GET_META_DATA | PackageManager.GET_RECEIVERS
                        | PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
        if (info == null) {
            throw new IOException("无法读取安装包信息。");
        }
        Edition.Companion.getClass();
        if (!Edition.packageNames.contains(info.packageName)) {
            throw new IllegalStateException("只支持 CyteBex 电视端安装包，所选文件属于其他应用。");
        }
        ApplicationInfo application = info.applicationInfo;
        if (application == null) {
            throw new IOException("安装包缺少应用信息");
        }
        Set permissions;
        BaseBundle metaData = application.metaData;
        // A missing metaData bundle leaves mark null, which no edition's variant equals, so such
        // an APK ends in the edition error.
        String mark = metaData != null ? metaData.getString("app.cytebex.update.variant") : null;
        EnumEntries editionRegistry = Edition.editions;
        Edition found = null;
        int matches = 0;
        // The edition must be matched by exactly one entry
        Iterator it = editionRegistry.iterator();
        while (true) {
            if (!it.hasNext()) {
                if (matches == 0) {
                    found = (Edition) null;
                }
                break;
            } else {
                Object element = it.next();
                Edition item = (Edition) element;
                if (!item.variant.equals(mark) || !item.packageName.equals(info.packageName)) {
                    continue;
                }
                // A second entry that matches both variant and package name clears the result, so
                // ambiguity is treated like no match.
                if (matches != 0) {
                    found = null;
                    break;
                }
                found = (Edition) element;
                matches = 1;
            }
        }
        Edition edition = found;
        if (edition == null) {
            throw new IOException("无法确认 CyteBex 版别");
        }
        String[] strArr = info.requestedPermissions;
        if (strArr == null) {
            strArr = new String[0];
        }
        permissions = ArraysKt.toSet(strArr);
        LinkedHashSet finalItems = new LinkedHashSet();
        EnumEntries installItemRegistry = InstallItem.entries;
        Iterator it2 = installItemRegistry.iterator();
        while (it2.hasNext()) {
            Object element2 = it2.next();
            InstallItem item2 = (InstallItem) element2;
            // Items flagged hiddenInLite are never kept for the LITE edition, whatever its
            // manifest declares.
            if (item2.hiddenInLite && edition == Edition.LITE) {
                continue;
            }
            int entryMatches;
            // Each remaining item is kept only if the manifest supports it. Ordinal 0 needs the
            // edition's accessibility service, 1 a settings receiver, 2 a notification listener,
            // and 3 and 4 a requested permission.
            switch (item2.ordinal()) {
                case 0:
                    entryMatches = hasExportedService(info, edition.accessibilityService, "android.permission.BIND_ACCESSIBILITY_SERVICE") ? 1 : 0;
                    break;
                case 1:
                    entryMatches = 0;
                    // Both conditions are required: the APK must request WRITE_SECURE_SETTINGS and
                    // must export ConfigReceiver protected by that same permission. Either one
                    // alone leaves the item out.
                    if (permissions.contains("android.permission.WRITE_SECURE_SETTINGS")) {
                        ActivityInfo[] receivers = info.receivers;
                        if (receivers == null) {
                            receivers = new ActivityInfo[0];
                        }
                        ActivityInfo[] activityInfoArr = receivers;
                        int length = activityInfoArr.length;
                        for (int i = 0; i < length; i++) {
                            ActivityInfo element = activityInfoArr[i];
                            if (Intrinsics.areEqual(element.name, "app.orchard.tv.guard.ConfigReceiver") && element.exported) {
                                if (Intrinsics.areEqual(element.permission, "android.permission.WRITE_SECURE_SETTINGS")) {
                                    entryMatches = 1;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    entryMatches = hasExportedService(info, "app.orchard.tv.guard.RevivalListener", "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE") ? 1 : 0;
                    break;
                case 3:
                    entryMatches = permissions.contains("android.permission.SYSTEM_ALERT_WINDOW") ? 1 : 0;
                    break;
                case 4:
                    entryMatches = permissions.contains("android.permission.PACKAGE_USAGE_STATS") ? 1 : 0;
                    break;
                // Items past ordinal 4 need no manifest evidence and are kept.
                default:
                    entryMatches = 1;
                    break;
            }
            if (entryMatches != 0) {
                finalItems.add(element2);
            }
        }
        LinkedHashSet items = finalItems;
        String version = info.versionName;
        if (version == null) {
            version = "";
        }
        // getLongVersionCode exists from API 28. Older devices get the int versionCode widened to
        // long.
        long versionCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : (long) info.versionCode;
        return new ApkIdentity(edition, version, versionCode, application.minSdkVersion, items);
    }

    /**
     * True only for a service with exactly this class name that is exported and guarded by exactly
     * this permission. An APK without services gives false.
     */
    public static final boolean hasExportedService(PackageInfo info, String name, String permission) {
        ServiceInfo[] services = info.services;
        if (services == null) {
            services = new ServiceInfo[0];
        }
        ServiceInfo[] serviceInfoArr = services;
        int length = serviceInfoArr.length;
        for (int i = 0; i < length; i++) {
            ServiceInfo element = serviceInfoArr[i];
            if (Intrinsics.areEqual(element.name, name) && element.exported) {
                if (Intrinsics.areEqual(element.permission, permission)) {
                    return true;
                }
            }
        }
        return false;
    }
}

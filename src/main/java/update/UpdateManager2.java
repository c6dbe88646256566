/*
 * Downloads a release package into a cache folder named by its SHA-256 and checks it before it may
 * be installed. download reuses a cached file only if it still verifies. Otherwise it downloads
 * into a temporary .part file, verifies it, moves it into place and deletes every other file in
 * the folder. verify checks the size and hash, then the package name, then that the version
 * matches the release and is newer than the installed one. It then checks minimum SDK, native ABI
 * support and finally signature validity with signer certificates equal to the installed app's.
 * Each failed check throws with a message for the user.
 */
package update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipFile;
import java.util.List;
import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkFormatException;
import app.security2.SecurityUtils;
import app.security.SecurityKt;
import kotlin.text.Regex;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;
import app.collect.IterableWrapper;
import app.collect.TaggedFunction;

/**
 * The fields are typed Object; download and verify cast them to Context and File.
 */
public final class UpdateManager2 {
    public final Object context;
    /**
     * Matches native library entries such as lib/arm64-v8a/libx.so and captures the ABI folder,
     * here arm64-v8a.
     */
    public final Object libPattern;
    /**
     * Holds at most one verified package after a successful download, named sha256 plus ".apk".
     */
    public final Object cacheDir;

    public UpdateManager2(Context context) {
        this.context = context;
        this.libPattern = new Regex("lib/([^/]+)/[^/]+\\.so");
        this.cacheDir = new File(context.getCacheDir(), "assistant-updates");
    }

    public File download(AssistantRelease release, TaggedFunction progress) {
        try {
            P.f_2.e(release, "release");
            File cacheDir;
            // The cache name is the release hash plus ".apk", so hash "ab12" gives "ab12.apk".
            File file = new File(cacheDir = (File) this.cacheDir, release.sha256.concat(".apk"));
            // A cached file is reused only if it passes verify again; one that fails is deleted
            // and downloaded afresh.
            if (file.isFile()) {
                try {
                    verify(file, release);
                    return file;
                } catch (Exception exception) {
                    file.delete();
                }
            }
            // Created in the cache root rather than in assistant-updates, so a partial download
            // never sits beside saved packages.
            File partFile = File.createTempFile("assistant-download-", ".part", ((Context) this.context).getCacheDir());
            try {
                UpdateFetcher fetcher = UpdateFetcher.instance;
                ReleaseApk apk = release.toPackage();
                P.f_2.b(partFile);
                UpdateFetcher.downloadAsset(apk, partFile, "请稍后重新下载。", progress);
                progress.invoke("正在核对手机助手的版本与签名…");
                verify(partFile, release);
                // Checked after verify, so a cancelled thread stops before the file is moved into
                // the cache.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                // The folder is created only here, the first time a package is saved.
                if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                    throw new IOException("无法保存助手安装包，请检查手机存储空间。");
                }
                if (!partFile.renameTo(file)) {
                    throw new IOException("无法保存助手安装包，请重试。");
                }
                // Keeps only the file just saved: every other regular file in the folder, older
                // releases included, is deleted.
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    ArrayList list = new ArrayList<>();
                    int length = files.length;
                    int index = 0;
                    for (int k = 0; k < length; k++) {
                        File candidate = files[k];
                        if (!P.f_2.a(candidate, file) && candidate.isFile()) {
                            list.add(candidate);
                        }
                    }
                    int size = list.size();
                    while (index < size) {
                        Object item = list.get(index);
                        index++;
                        ((File) item).delete();
                    }
                }
            } finally {
                // Runs on every path; after a successful rename the part file no longer exists, so
                // this removes leftovers only when a step failed.
                partFile.delete();
            }
            return file;
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked ones included, without declaring
            // them.
            throw rethrow(thrown);
        }
    }

    public void verify(File file, AssistantRelease release) throws PackageManager.NameNotFoundException, IOException,
            NoSuchAlgorithmException, CertificateEncodingException, ApkFormatException {
        Context context = (Context) this.context;
        long length = file.length();
        // Size must be 1 to 134217728 bytes (128 MiB, since 134217729 = 2^27 + 1 is excluded), and
        // the SHA-256 of the file must equal release.sha256.
        if (1L > length || length >= 134217729L || !P.f_2.a(SecurityUtils.sha256Hex(file), release.sha256)) {
            throw new IllegalArgumentException("助手安装包校验失败，请重新下载。");
        }
        PackageManager packageManager = context.getPackageManager();
        int sdk = Build.VERSION.SDK_INT;
        // 134217728 is GET_SIGNING_CERTIFICATES and 64 is GET_SIGNATURES; they fill the
        // signingInfo or signatures read further down.
        int flags = sdk >= 28 ? 134217728 : 64;
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), flags);
        String path = file.getPath();
        int index = 0;
        PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(path, 0);
        if (packageArchiveInfo == null) {
            throw new IOException("无法读取手机助手安装包。");
        }
        // The installed app must have the fixed package name, and the archive must have the same
        // name.
        if (!P.f_2.a(packageInfo.packageName, "app.cytebex.assistant")
                || !P.f_2.a(packageArchiveInfo.packageName, packageInfo.packageName)) {
            throw new IllegalArgumentException("这个安装包不属于 CyteBex 手机助手。");
        }
        // The archive's version code must equal release.code, its name must equal release.name,
        // and its code must exceed the installed one. With installed 41, release 42 passes, while
        // 41 or 40 is rejected.
        if ((sdk >= 28 ? packageArchiveInfo.getLongVersionCode() : packageArchiveInfo.versionCode) != release.code
                || !P.f_2.a(packageArchiveInfo.versionName, release.name) || (sdk >= 28 ? packageArchiveInfo.getLongVersionCode()
                : packageArchiveInfo.versionCode)
                <= (sdk >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode)) {
            throw new IllegalArgumentException("助手安装包版本不匹配，或当前手机已经安装了相同或更高版本。");
        }
        ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;
        if (applicationInfo != null) {
            int minSdkVersion = applicationInfo.minSdkVersion;
            int minSdk = release.minSdk;
            // minSdkVersion must equal release.minSdk exactly, and the device SDK must be at least
            // that. A mismatch, or a null applicationInfo, falls through to the final "system not
            // supported" throw.
            if (minSdkVersion == minSdk && sdk >= minSdk) {
                {
                    ZipFile zipFile = new ZipFile(file);
                    Set abis;
                    try {
                        Enumeration enumeration = zipFile.entries();
                        P.f_2.d(enumeration, "entries(...)");
                        Iterator entries = CollectionsKt.iterator(enumeration);
                        IterableWrapper iterable = new IterableWrapper(2, entries);
                        // abis collects each non-null value the mapper yields for a zip entry;
                        // constrainOnce allows the single-use entry iterator to be walked only
                        // once.
                        abis = SequencesKt.toSet(SequencesKt.mapNotNull(SequencesKt.constrainOnce(iterable), new TaggedFunction(6, this)));
                    } catch (Throwable t) {
                        // On failure, closeAndSuppress is given the zip and the throwable, and the
                        // original throwable propagates.
                        try {
                            throw t;
                        } finally {
                            SecurityKt.closeAndSuppress(zipFile, t);
                        }
                    }
                    zipFile.close();
                    // If no entry maps to an ABI, the check is skipped. Otherwise at least one
                    // entry of Build.SUPPORTED_ABIS must be in the set, or the package is
                    // rejected.
                    if (!abis.isEmpty()) {
                        String[] supportedAbis = Build.SUPPORTED_ABIS;
                        P.f_2.d(supportedAbis, "SUPPORTED_ABIS");
                        int abiCount = supportedAbis.length;
                        int k = 0;
                        while (true) {
                            if (k >= abiCount) {
                                throw new IllegalArgumentException("此版本不支持当前手机的处理器。");
                            }
                            if (abis.contains(supportedAbis[k])) {
                                break;
                            }
                            k++;
                        }
                    }
                }
                Signature[] apkContentsSigners;
                // Reads the installed app's signers from signingInfo on SDK 28 and up, and from
                // signatures below that. A missing list becomes an empty array, which makes the
                // signer check fail below.
                if (Build.VERSION.SDK_INT >= 28) {
                    SigningInfo signingInfo = packageInfo.signingInfo;
                    if (signingInfo != null) {
                        apkContentsSigners = signingInfo.getApkContentsSigners();
                    } else {
                        apkContentsSigners = null;
                    }
                } else {
                    apkContentsSigners = packageInfo.signatures;
                }
                if (apkContentsSigners == null) {
                    apkContentsSigners = new Signature[0];
                }
                ArrayList list = new ArrayList<>(apkContentsSigners.length);
                int signerCount = apkContentsSigners.length;
                for (int k = 0; k < signerCount; k++) {
                    byte[] signerBytes = apkContentsSigners[k].toByteArray();
                    P.f_2.d(signerBytes, "toByteArray(...)");
                    list.add(SecurityKt.sha256Hex(signerBytes));
                }
                Collection collection = CollectionsKt.toSet(list);
                int sdkInt = Build.VERSION.SDK_INT;
                Integer sdkBoxed = sdkInt;
                // Checks the archive's signature only for the running platform version, since the
                // min and max are both SDK_INT.
                ApkVerifier.Result result = new ApkVerifier.Builder(file).setMinCheckedPlatformVersion(sdkBoxed).setMaxCheckedPlatformVersion(sdkInt).build().verify();
                // Both sides pass each certificate's bytes through sha256Hex and the result through
                // toSet. The installed set and the archive set must be equal.
                if (result.isVerified() && !collection.isEmpty()) {
                    List certs = result.getSignerCertificates();
                    P.f_2.d(certs, "getSignerCertificates(...)");
                    ArrayList certKeys = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(certs, 10));
                    int size = certs.size();
                    // index is still 0 from its declaration, as nothing before this loop changes
                    // it.
                    while (index < size) {
                        Object cert = certs.get(index);
                        index++;
                        byte[] encoded = ((X509Certificate) cert).getEncoded();
                        P.f_2.d(encoded, "getEncoded(...)");
                        certKeys.add(SecurityKt.sha256Hex(encoded));
                    }
                    if (CollectionsKt.toSet(certKeys).equals(collection)) {
                        return;
                    }
                }
                // Reached when verification fails, the installed set is empty, or the two sets
                // differ.
                throw new IllegalArgumentException("助手安装包的签名与当前手机版本不一致，已停止安装。");
            }
        }
        throw new IllegalArgumentException("此版本不支持当前手机系统。");
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked or not, leaves as it is;
     * the RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Builds tiny APK-shaped zips, signs some of them with apksig using freshly generated EC
 * certificates, and feeds them to two checks. The first is SecurityKt.verifyApkSignature, which
 * must throw IOException for both a signed and an unsigned file. The second is
 * UpdateManager2.verify, which compares an APK with an AssistantRelease. Robolectric does not
 * parse APKs, so install writes the installed app's version and signer into the shadow package
 * manager, and archive registers what the package manager reports for a given file path. Both must
 * be called before verify. Calling archive again for the same path replaces the earlier info.
 */
package update;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import app.security.SecurityKt;
import app.security2.SecurityUtils;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * APKs made here and signed with apksig's own signer: the TV app's signer pin refuses them, and the
 * assistant's self-update takes one only from the signer of the installed app.
 */
@RunWith(RobolectricTestRunner.class)
public final class ApkSignatureTest {
    /**
     * Each test gets a new directory, deleted afterwards, so file names such as
     * "update-signed.apk" can repeat across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theTvAppPinRefusesAnApkSignedHere() throws Exception {
        // Each signer call generates a new key pair, so a certificate made here cannot equal a
        // certificate fixed in the app.
        File signed = signedApk("tv", signer("tv"));
        // apksig verifies the signature, so it is the pinned certificate that refuses the APK.
        IOException refused = assertThrows(IOException.class, () -> SecurityKt.verifyApkSignature(signed, 28));
        // The actual message is passed as the assertion message, so a failure shows the text that
        // came back.
        assertTrue(refused.getMessage(), refused.getMessage().contains("证书不匹配"));

        // The unsigned zip carries no signature at all, and the test expects a different, fixed
        // message for it.
        File unsigned = zip("tv-unsigned");
        refused = assertThrows(IOException.class, () -> SecurityKt.verifyApkSignature(unsigned, 28));
        assertEquals("APK 数字签名验证失败，请重新下载安装包。", refused.getMessage());
    }

    @Test
    public void theAssistantUpdateIsTakenFromTheInstalledSigner() throws Exception {
        KeyPairAndCertificate signer = signer("assistant");
        // Installed version 21, archive version 22, same certificate, and a release hash taken
        // from the same file: every condition holds, so verify must return without throwing.
        install(signer.certificate, 21);
        File update = signedApk("update", signer);
        archive(update, 22);

        new UpdateManager2(context).verify(update, release(update, 22));
    }

    @Test
    public void theAssistantUpdateIsRefusedForAnotherSignerAWrongHashOrALowerVersion() throws Exception {
        KeyPairAndCertificate signer = signer("assistant");
        install(signer.certificate, 21);
        UpdateManager2 store = new UpdateManager2(context);

        // First refusal: the hash and version are right, but the certificate is another signer's.
        File other = signedApk("other", signer("other"));
        archive(other, 22);
        assertRefused("助手安装包的签名与当前手机版本不一致，已停止安装。", store, other, release(other, 22));

        File update = signedApk("update", signer);
        archive(update, 22);
        // Second refusal: the right signer, but the release carries the hash of the other file.
        assertRefused("助手安装包校验失败，请重新下载。", store, update, release(other, 22));

        // Third refusal: the archive is re-registered at version 20, below the installed 21. The
        // hash matches, so only the version differs.
        archive(update, 20);
        assertRefused("助手安装包版本不匹配，或当前手机已经安装了相同或更高版本。", store, update, release(update, 20));
    }

    private static void assertRefused(String message, UpdateManager2 store, File apk, AssistantRelease release) {
        // A different exception type, or no exception at all, fails the test. The returned
        // exception lets the exact message be checked.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> store.verify(apk, release));
        assertEquals(message, refused.getMessage());
    }

    /**
     * Pairs a key pair with its certificate. The private key signs the APK, and the certificate
     * goes into the APK and into the installed app's signatures.
     */
    static final class KeyPairAndCertificate {
        final KeyPair keys;
        final X509Certificate certificate;

        KeyPairAndCertificate(KeyPair keys, X509Certificate certificate) {
            this.keys = keys;
            this.certificate = certificate;
        }
    }

    /**
     * The certificate is self-signed and version 1, with issuer and subject both CN=name and
     * serial 1. It uses a 256-bit EC key and SHA256withECDSA.
     */
    static KeyPairAndCertificate signer(String name) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        X509V1CertificateGenerator certificate = new X509V1CertificateGenerator();
        certificate.setSerialNumber(BigInteger.ONE);
        certificate.setIssuerDN(new X500Principal("CN=" + name));
        certificate.setSubjectDN(new X500Principal("CN=" + name));
        certificate.setNotBefore(new Date(0L));
        certificate.setNotAfter(new Date(4102444800000L));
        certificate.setPublicKey(keys.getPublic());
        certificate.setSignatureAlgorithm("SHA256withECDSA");
        return new KeyPairAndCertificate(keys, certificate.generate(keys.getPrivate()));
    }

    /**
     * The zip holds one entry whose content is just the name's UTF-8 bytes. newFile throws if the
     * file already exists, so each name can be zipped only once per test.
     */
    private File zip(String name) throws Exception {
        File apk = folder.newFile(name + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(name.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return apk;
    }

    private File signedApk(String name, KeyPairAndCertificate signer) throws Exception {
        // new File does not create anything, so apksig writes the signed copy next to the zip that
        // signedApk builds as its input.
        File signed = new File(folder.getRoot(), name + "-signed.apk");
        ApkSigner.SignerConfig config = new ApkSigner.SignerConfig.Builder(
                name, signer.keys.getPrivate(), singletonList(signer.certificate)).build();
        new ApkSigner.Builder(singletonList(config))
                .setInputApk(zip(name))
                .setOutputApk(signed)
                .setMinSdkVersion(24)
                .build()
                .sign();
        return signed;
    }

    /** The installed assistant: this version code, signed by this certificate. */
    private void install(X509Certificate certificate, long versionCode) throws Exception {
        // This is the PackageInfo the shadow keeps for the app's own package, so changes here show
        // up in later package manager queries.
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.setLongVersionCode(versionCode);
        // The signatures are set through the Robolectric shadow of a fresh SigningInfo. Each
        // signature holds the certificate's DER encoding.
        installed.signingInfo = new SigningInfo();
        ShadowSigningInfo signing = Shadow.extract(installed.signingInfo);
        signing.setSignatures(new Signature[]{new Signature(certificate.getEncoded())});
    }

    /** What the package manager reads from the APK file (Robolectric does not parse it). */
    private void archive(File apk, long versionCode) {
        PackageInfo info = new PackageInfo();
        // The package name, version name "2.2" and min SDK 26 stay fixed and match release(). Only
        // the version code varies between calls.
        info.packageName = "app.cytebex.assistant";
        info.versionName = "2.2";
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.minSdkVersion = 26;
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
    }

    private static AssistantRelease release(File apk, long versionCode) throws Exception {
        // The hash is computed from the file's current bytes, so it matches only the APK that was
        // passed in.
        return new AssistantRelease("2.2", versionCode, 26, SecurityUtils.sha256Hex(apk), "");
    }
}

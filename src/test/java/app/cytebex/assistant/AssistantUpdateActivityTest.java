/*
 * Drives AssistantUpdateActivity under Robolectric against a local HTTPS UpdateServer whose site
 * lives in a temporary folder, so each test decides what the server answers by writing or deleting
 * files under that folder. publish writes one JSON manifest under two host folders, and serveApk
 * writes the APK bytes under two download paths. startServer runs before every test: it points the
 * update host setting at the server's port and swaps the JVM-wide HTTPS socket factory for one
 * that accepts the server. stopServer runs after every test and undoes both, then clears the
 * Archives shadow. await pumps the main looper while the activity's worker checks or downloads,
 * and find locates views by their trimmed text.
 */
package app.cytebex.assistant;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.security2.SecurityUtils;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;

import update.UpdateState;
import updates.UpdateServer;

/**
 * The update page as Robolectric starts it, against the stand-in update server on 127.0.0.1 (the
 * setting cytebex.update.server points the official hosts at it; the test trusts its certificate).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssistantUpdateActivityTest.Archives.class)
public final class AssistantUpdateActivityTest {
    /**
     * Gives every test a fresh root for the served site, the signed APK and its unsigned input,
     * and deletes all of them after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The application whose package manager the Archives shadow and installedSigner patch; the
     * activity under test reaches the same package manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Recreated for each test in startServer; its requests counter shows whether a restored page
     * went back to the network.
     */
    private UpdateServer server;
    /**
     * Holds the platform's default factory so stopServer can put it back, because
     * setDefaultSSLSocketFactory changes every HttpsURLConnection in the JVM, including those of
     * later tests.
     */
    private SSLSocketFactory platformSockets;

    /** What the package manager reads from any APK (Robolectric does not parse the download). */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static final class Archives extends ShadowApplicationPackageManager {
        /**
         * Static so the test can set it while Robolectric creates the shadow instance itself; null
         * means no archive info is reported, and stopServer resets it so one test's value cannot
         * reach the next.
         */
        static PackageInfo archive;

        @Override
        protected PackageInfo getShadowPackageArchiveInfo(String path, int flags) {
            return archive;
        }
    }

    @Before
    public void startServer() throws Exception {
        // The port argument is 0; the port actually used is read back through server.port() on the
        // next line.
        server = new UpdateServer(folder.newFolder("site"), 0);
        // Must be set before open() builds the activity, because the check is already running when
        // setup returns.
        System.setProperty("cytebex.update.server", "127.0.0.1:" + server.port());
        platformSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The client context comes from the server, so the connections the activity opens accept
        // its certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext.getSocketFactory());
    }

    @After
    public void stopServer() {
        // The setting and the socket factory are restored after the server stops, so nothing in a
        // later test can reach this server.
        server.server.stop(0);
        System.clearProperty("cytebex.update.server");
        HttpsURLConnection.setDefaultSSLSocketFactory(platformSockets);
        Archives.archive = null;
    }

    @Test
    public void theCheckShowsANewerReleaseTheCurrentOneOrNone() throws Exception {
        // versionCode 19 is above the installed 18, so the page offers the update and shows the
        // notes text.
        publish("2.2", 19, "0123456789abcdef0123456789abcdef0123456789abcdef0123456789ABCDEF", "修复电视连接");
        AssistantUpdateActivity activity = open();
        assertEquals("发现新版本 2.2", activity.job.statusMessage);
        assertNotNull(find(activity, "修复电视连接"));
        assertNotNull(find(activity, "更新到 2.2"));

        // versionCode 18 equals the installed one, so a re-check reports the current release;
        // nothing downloads, so the hash is never compared.
        publish("2.1", 18, "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef", "");
        // Each re-check sends the activity back to CHECKING, and await waits for IDLE before the
        // assertion reads the text.
        find(activity, "重新检查").performClick();
        await(() -> activity.job.state == UpdateState.IDLE);
        assertNotNull(find(activity, "已是最新版本。"));

        // With both manifests gone neither official source answers, and the status then starts
        // with the text for no published release.
        new File(folder.getRoot(), "site/updates.example/assistant/update.json").delete();
        new File(folder.getRoot(), "site/mirror.example/assistant/update.json").delete();
        find(activity, "重新检查").performClick();
        await(() -> activity.job.state == UpdateState.IDLE);
        assertTrue(activity.job.statusMessage, activity.job.statusMessage.startsWith("官方尚未发布"));
        assertNotNull(find(activity, "有新版本时，可在这里下载并升级。"));
    }

    @Test
    public void aDownloadWithAnotherHashFailsBackToIdle() throws Exception {
        // These bytes cannot match the published hash, so the download ends in the SHA-256 check
        // failure.
        byte[] apk = "not the published file".getBytes(StandardCharsets.UTF_8);
        serveApk(apk);
        publish("2.2", 19, "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef", "");
        AssistantUpdateActivity activity = open();
        find(activity, "更新到 2.2").performClick();
        // Waits for any state after DOWNLOADING rather than for IDLE, so a wrong end state fails
        // the assertion below instead of timing out.
        await(() -> activity.job.state != UpdateState.DOWNLOADING);
        assertEquals(UpdateState.IDLE, activity.job.state);
        assertEquals("官方安装包下载或校验失败，请稍后重新下载。安装包 SHA-256 校验失败", activity.job.statusMessage);
    }

    // Without install permission the prompt leads to the settings page; the page survives its
    // process being killed meanwhile, and once allowed the verified APK goes to the installer.
    @Test
    public void aVerifiedUpdateGoesThroughTheSettingsPageToTheInstaller() throws Exception {
        // One EC key pair signs the APK and also backs the certificate installedSigner gives the
        // installed app, so the two signers match.
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X509Certificate certificate = certificate(keys);
        installedSigner(certificate);
        File apk = signedApk(keys, certificate);
        serveApk(Files.readAllBytes(apk.toPath()));
        // The published hash is taken from the signed file itself, so the download passes the hash
        // check.
        String sha = SecurityUtils.sha256Hex(apk);
        publish("2.2", 19, sha, "");
        // The package manager now reports package name, version 2.2/19 and minSdk 26 for the
        // download, matching the manifest from publish.
        Archives.archive = archive();

        AssistantUpdateActivity activity = open();
        find(activity, "更新到 2.2").performClick();
        await(() -> activity.job.state == UpdateState.READY);
        // Install permission is not granted yet, so the READY prompt offers the settings page
        // instead of the installer.
        clickInPrompt("前往手机设置");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.intent.getAction());
        assertEquals(Uri.parse("package:app.cytebex.assistant"), settings.intent.getData());
        // 101 is the request code the settings result must come back with to the page.
        assertEquals(101, settings.requestCode);
        assertEquals(UpdateState.SOURCES, activity.job.state);

        // Saving state and building a new activity from that bundle plays out the process being
        // killed while the settings page is open.
        Bundle saved = new Bundle();
        activity.onSaveInstanceState(saved);
        // Read before the new activity exists, so the check below proves the restore made no
        // request, neither a check nor a download.
        int requests = server.requests.get();
        AssistantUpdateActivity again = Robolectric.buildActivity(AssistantUpdateActivity.class).setup(saved).get();
        assertEquals(activity.job.info, again.job.info);
        assertEquals(UpdateState.SOURCES, again.job.state);
        assertNotNull(find(again, "请在系统页面确认，然后返回助手。"));
        assertEquals(requests, server.requests.get());

        // Granting install permission before the result arrives is what moves the restored page
        // from SOURCES back to READY.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        // The result code is CANCELED and the page still goes on, so it goes by the permission
        // itself rather than by the result code.
        shadowOf(again).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        await(() -> again.job.state == UpdateState.READY);
        clickInPrompt("继续到系统安装");
        ShadowActivity.IntentForResult install = shadowOf(again).getNextStartedActivityForResult();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.intent.getAction());
        // The installer is handed a content URI whose file name is the APK's SHA-256, not a file
        // path.
        assertEquals(Uri.parse("content://app.cytebex.assistant.updates/assistant_updates/" + sha + ".apk"), install.intent.getData());
        assertEquals(102, install.requestCode);
        assertEquals(UpdateState.INSTALLER, again.job.state);
    }

    private AssistantUpdateActivity open() {
        // setup() runs create, start and resume, and the update check starts during it.
        AssistantUpdateActivity activity = Robolectric.buildActivity(AssistantUpdateActivity.class).setup().get();
        // Waits only for the check to end, so callers start from IDLE or from the state the check
        // led to.
        await(() -> activity.job.state != UpdateState.CHECKING);
        return activity;
    }

    /** Runs the main looper until the condition holds (the check and download run on a worker). */
    private static void await(BooleanSupplier condition) {
        // Ten-second deadline; assertTrue below fails the test with "timed out" once it passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Results from the worker reach the activity as main-thread messages, which run only
            // when the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Sleeping gives the worker thread time between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs UI updates posted just after the state changed, so views reflect the
        // new state before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // A button with an icon shows its text after two spaces.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        // The loop condition also covers plain views, which have no children to search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void clickInPrompt(String button) {
        // Only the most recently shown dialog is searched, so the prompt must be the latest one
        // open.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
        // Runs whatever the button click posted before the test reads state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The same manifest from both official sources. */
    private void publish(String name, long code, String sha, String notes) throws Exception {
        // minSdk 26 matches archive()'s applicationInfo.minSdkVersion, and packageName matches the
        // installed app's package.
        String json = "{\"schema\":1,\"packageName\":\"app.cytebex.assistant\",\"versionName\":\"" + name
                + "\",\"versionCode\":" + code + ",\"minSdk\":26,\"sha256\":\"" + sha + "\",\"notes\":\"" + notes + "\"}";
        // Both official sources return the same manifest, so the result does not depend on which
        // one the activity reads.
        for (String host : new String[]{"updates.example", "mirror.example"}) {
            write("site/" + host + "/assistant/update.json", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveApk(byte[] apk) throws Exception {
        // The same bytes go under two release paths on two hosts.
        write("site/releases.example/assistant/CyteBex-Mobile-Assistant-2.2.apk", apk);
        write("site/downloads.example/releases/download/assistant-v2.2/CyteBex-Mobile-Assistant-2.2.apk", apk);
    }

    private void write(String path, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /**
     * A version 1 certificate with the same name as issuer and subject, signed by its own key, is
     * all the test needs as the installed and update signer.
     */
    private static X509Certificate certificate(KeyPair keys) throws Exception {
        X509V1CertificateGenerator generator = new X509V1CertificateGenerator();
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(new X500Principal("CN=assistant"));
        generator.setSubjectDN(new X500Principal("CN=assistant"));
        // Valid from the start of the epoch.
        generator.setNotBefore(new Date(0L));
        generator.setNotAfter(new Date(4102444800000L));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256withECDSA");
        return generator.generate(keys.getPrivate());
    }

    private File signedApk(KeyPair keys, X509Certificate certificate) throws Exception {
        // An archive with one one-byte AndroidManifest.xml entry; the Archives shadow supplies the
        // package details, so its content is never parsed.
        File unsigned = folder.newFile("update.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(unsigned))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(1);
            zip.closeEntry();
        }
        File signed = new File(folder.getRoot(), "update-signed.apk");
        // apksig writes the signed copy to a new file and leaves the unsigned input as it is.
        new ApkSigner.Builder(singletonList(new ApkSigner.SignerConfig.Builder("assistant", keys.getPrivate(), singletonList(certificate)).build()))
                .setInputApk(unsigned).setOutputApk(signed).setMinSdkVersion(24).build().sign();
        return signed;
    }

    /** The installed app (version 18, from the manifest) is signed by the same certificate. */
    private void installedSigner(X509Certificate certificate) throws Exception {
        // Changes the installed package record in place, so the activity's own package lookups see
        // the new signer.
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.signingInfo = new SigningInfo();
        // SigningInfo has no public way to set signatures, so the Robolectric shadow sets them.
        ShadowSigningInfo signing = Shadow.extract(installed.signingInfo);
        signing.setSignatures(new Signature[]{new Signature(certificate.getEncoded())});
    }

    /**
     * Matches publish's manifest: same package, version name 2.2, version code 19 and minSdk 26.
     */
    private static PackageInfo archive() {
        PackageInfo info = new PackageInfo();
        info.packageName = "app.cytebex.assistant";
        info.versionName = "2.2";
        info.setLongVersionCode(19);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.minSdkVersion = 26;
        return info;
    }
}

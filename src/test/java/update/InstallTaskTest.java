package update;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import app.security2.SecurityUtils;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function0;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import tv.Tv;
import tv.TvDaemon;

/**
 * Installing the TV app on the stand-in TV, behind the signer pin: InstallTask with a ReadyApk made
 * here, and the phone-file check (UpdateTask's default branch).
 */
@RunWith(RobolectricTestRunner.class)
public final class InstallTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Tv tv = new Tv();
    private TvDaemon daemon;
    private TvSetupController controller;

    @Before
    public void connect() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        daemon = new TvDaemon("127.0.0.1", 0, folder.newFile(), tv);
        daemon.allowNew = true;
        daemon.start();
        controller = new TvSetupController(context);
        run(new TvSetupTask(controller, null, ConnectionMode.UNKNOWN, new Endpoint("127.0.0.1", daemon.port()), 4));
        controller.currentScreen = WizardStep.INSTALL;
    }

    @After
    public void stop() throws Exception {
        daemon.close();
    }

    /** Runs a task on the controller and what it posts to main until it is over. */
    private void run(Function0 task) throws Exception {
        controller.startTask("…", task);
        for (int i = 0; i < 300 && controller.progressText != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(controller.progressText);
    }

    /** A STANDARD edition APK as aapt builds it, signed here (so not by the pinned signer). */
    private File apk() throws Exception {
        File manifest = folder.newFile("AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android='http://schemas.android.com/apk/res/android' package='app.cytebex.tv' android:versionCode='12' android:versionName='1.2'>"
                + "<uses-sdk android:minSdkVersion='21'/><application><meta-data android:name='app.cytebex.update.variant' android:value='standard'/></application></manifest>").getBytes(StandardCharsets.UTF_8));
        File unsigned = new File(folder.getRoot(), "tv.apk");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath()).inheritIO().start().waitFor());
        ApkSignatureTest.KeyPairAndCertificate signer = ApkSignatureTest.signer("tv");
        File signed = new File(folder.getRoot(), "tv-signed.apk");
        new ApkSigner.Builder(singletonList(new ApkSigner.SignerConfig.Builder("tv", signer.keys.getPrivate(), singletonList(signer.certificate)).build()))
                .setInputApk(unsigned).setOutputApk(signed).build().sign();
        return signed;
    }

    @Test
    public void theApkGoesOntoTheTvAndAFailedInstallEndsInItsMessage() throws Exception {
        File file = apk();
        controller.pendingFile = new ReadyApk(file, new ApkIdentity(Edition.STANDARD, "1.2", 12L, 21, new LinkedHashSet()), SecurityUtils.sha256Hex(file), Collections.emptySet());
        tv.installFailure = "INSTALL_FAILED_INSUFFICIENT_STORAGE";
        run(new InstallTask(controller, controller.state));
        assertEquals("电视存储空间不足，请在电视上清理空间后重试", controller.lastError);
        assertTrue(tv.packages.isEmpty() && tv.files.isEmpty());

        tv.installFailure = null;
        run(new InstallTask(controller, controller.state));
        String pkg = Edition.STANDARD.packageName;
        String path = "/data/app/" + pkg + "/base.apk";
        // Installed as pushed, and the pushed copy removed.
        assertEquals(path, tv.packages.get(pkg));
        assertArrayEquals(Files.readAllBytes(file.toPath()), tv.files.get(path));
        assertEquals(1, tv.files.size());
        // Read back from the TV, the APK meets the pin again: the install stays unverified.
        assertEquals("安装命令已结束，尚未核实目标版本和文件，请刷新。", controller.lastError);
        run(new SessionTask(controller, 3));
        assertEquals(new InstalledPackage(pkg, null, path, null), controller.state.installed.get(pkg));
    }

    @Test
    public void thePhoneFileMustBeAContentUriAndAnApkMadeHereStopsAtThePin() throws Exception {
        TvProfile profile = controller.profile.buildProfile(controller.state);
        File file = apk();
        run(new UpdateTask(controller, Uri.fromFile(file), profile, 7));
        assertEquals("请选择手机里的 APK 文件。", controller.lastError);

        Uri picked = Uri.parse("content://media/downloads/tv.apk");
        shadowOf(context.getContentResolver()).registerInputStream(picked, new FileInputStream(file));
        run(new UpdateTask(controller, picked, profile, 7));
        assertTrue(controller.lastError, controller.lastError.contains("证书不匹配"));
        assertNull(controller.pendingFile);
        assertEquals(0, context.getCacheDir().list((dir, name) -> name.startsWith("tv-install-")).length);
    }
}

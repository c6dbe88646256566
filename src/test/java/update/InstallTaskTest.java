/*
 * Before each test, connects to a fresh Tv with the controller already on the INSTALL screen, and
 * closes the daemon afterwards. The first test places a ReadyApk in pendingFile and runs
 * InstallTask twice. The first run has an install failure set and must leave no package and no
 * file on the TV. The second run installs the package, but the result stays unverified because the
 * APK from StandInTv.apk fails the signer pin when read back. The second test runs UpdateTask kind
 * 7 on a phone file, first through a file: URI and then through a content: URI.
 */
package update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import app.security2.SecurityUtils;

import java.io.File;
import java.io.FileInputStream;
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
        daemon = StandInTv.start(folder, tv);
        controller = StandInTv.connect(daemon);
        // Sets the screen as if the user were already on the install step.
        controller.currentScreen = WizardStep.INSTALL;
    }

    @After
    public void stop() throws Exception {
        daemon.close();
    }

    private void run(Function0 task) throws Exception {
        StandInTv.run(controller, "…", task);
    }

    @Test
    public void theApkGoesOntoTheTvAndAFailedInstallEndsInItsMessage() throws Exception {
        File file = StandInTv.apk(folder);
        // The hash is computed from the file itself, so it matches the bytes that InstallTask
        // pushes.
        controller.pendingFile = new ReadyApk(file, new ApkIdentity(Edition.STANDARD, "1.2", 12L, 21, new LinkedHashSet()), SecurityUtils.sha256Hex(file), Collections.emptySet());
        tv.installFailure = "INSTALL_FAILED_INSUFFICIENT_STORAGE";
        run(new InstallTask(controller, controller.state));
        assertEquals("电视存储空间不足，请在电视上清理空间后重试", controller.lastError);
        // A failed install leaves neither a package nor the pushed copy behind.
        assertTrue(tv.packages.isEmpty() && tv.files.isEmpty());

        tv.installFailure = null;
        run(new InstallTask(controller, controller.state));
        String pkg = Edition.STANDARD.packageName;
        String path = "/data/app/" + pkg + "/base.apk";
        // Installed as pushed, and the pushed copy removed.
        assertEquals(path, tv.packages.get(pkg));
        assertArrayEquals(Files.readAllBytes(file.toPath()), tv.files.get(path));
        // Only base.apk remains, which shows that the temporary pushed file was deleted.
        assertEquals(1, tv.files.size());
        // Read back from the TV, the APK meets the pin again: the install stays unverified.
        assertEquals("安装命令已结束，尚未核实目标版本和文件，请刷新。", controller.lastError);
        run(new SessionTask(controller, 3));
        // After the refresh, the package is known only by its path. The other fields are null.
        assertEquals(new InstalledPackage(pkg, null, path, null), controller.state.installed.get(pkg));
    }

    @Test
    public void thePhoneFileMustBeAContentUriAndAnApkMadeHereStopsAtThePin() throws Exception {
        TvProfile profile = controller.profile.buildProfile(controller.state);
        File file = StandInTv.apk(folder);
        // Uri.fromFile gives a file: URI, which this check refuses with its "pick a file" message.
        run(new UpdateTask(controller, Uri.fromFile(file), profile, 7));
        assertEquals("请选择手机里的 APK 文件。", controller.lastError);

        Uri picked = Uri.parse("content://media/downloads/tv.apk");
        // The shadow content resolver hands out this stream when the URI is opened.
        shadowOf(context.getContentResolver()).registerInputStream(picked, new FileInputStream(file));
        run(new UpdateTask(controller, picked, profile, 7));
        // The copied APK reaches the pin and is refused there. Nothing is kept as pendingFile.
        assertTrue(controller.lastError, controller.lastError.contains("证书不匹配"));
        assertNull(controller.pendingFile);
        // No cache file starting with "tv-install-" may remain after the refusal.
        assertEquals(0, context.getCacheDir().list((dir, name) -> name.startsWith("tv-install-")).length);
    }
}

package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.io.ResultMapper;
import kotlin.Pair;

import tv.Tv;
import tv.TvDaemon;

/** Connecting as the CONNECT screen does (TvSetupTask kind 4) to the stand-in TV on loopback. */
@RunWith(RobolectricTestRunner.class)
public final class TvSetupControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private TvDaemon daemon;

    @After
    public void stop() throws Exception {
        daemon.close();
    }

    private TvSetupController connect(Tv tv) throws Exception {
        daemon = StandInTv.start(folder, tv);
        return StandInTv.connect(daemon);
    }

    @Test
    public void connectReadsTheDashboardStateAndDisconnectCloses() throws Exception {
        File stale = new File(context.getCacheDir(), "tv-install-1.apk");
        // A modification time of 1000 ms lies one second after the epoch, older than any one-day
        // cutoff. The && fails the test if the file cannot be created or backdated.
        assertTrue(stale.createNewFile() && stale.setLastModified(1000L));
        Tv tv = new Tv();
        tv.props.put("ro.product.model", "Living Room TV");
        // Three bytes are no APK, so the package is listed but its edition cannot be identified.
        tv.install(Edition.GUARD.packageName, new byte[]{1, 2, 3});
        TvSetupController controller = connect(tv);

        // Connecting removes the stale install file from the cache.
        assertFalse(stale.exists());
        assertEquals(null, controller.lastError);
        assertEquals(WizardStep.DASH, controller.currentScreen);
        assertTrue(controller.isConnected());
        ScreenState state = controller.state;
        assertEquals("Living Room TV", state.model);
        // User 0 and API 30 are the Tv's defaults: its user field and its ro.build.version.sdk
        // property.
        assertEquals(0, state.user);
        assertEquals(30, state.api);
        assertEquals(tv.home, state.home);
        // The GUARD package is there, but its APK is no signed edition: no identity, no guard.
        assertEquals(Arrays.asList(Edition.GUARD.packageName), Arrays.asList(state.installed.keySet().toArray()));
        // The path is the one Tv.install gives. The identity and the last value are null because
        // the bytes are not an APK.
        assertEquals(new InstalledPackage(Edition.GUARD.packageName, null, "/data/app/" + Edition.GUARD.packageName + "/base.apk", null), state.installed.get(Edition.GUARD.packageName));
        assertTrue(state.guards.isEmpty());

        // Refresh (the dashboard's button) reads the TV again.
        tv.home = "com.example.other/com.example.other.Home";
        // The home changed on the Tv side only shows up in the controller's state if this refresh
        // really read the TV again.
        StandInTv.run(controller, "正在刷新电视状态", new SessionTask(controller, 3));
        assertEquals(tv.home, controller.state.home);

        // The connection is kept here because the check below needs it after disconnect.
        ConnectionConfig connection = controller.connection;
        controller.disconnect();
        assertEquals(WizardStep.DISCOVER, controller.currentScreen);
        assertNull(controller.state);
        controller.executor.submit(() -> { }).get();
        assertFalse(connection.isConnected());
    }

    @Test
    public void aTvThatDoesNotAnswerTheStateCommandsEndsInTheReadFailure() throws Exception {
        Tv tv = new Tv();
        // With stateCommands off, the Tv answers getprop alone; every other command prints "not
        // found" and exits with 127.
        tv.stateCommands = false;
        TvSetupController controller = connect(tv);

        assertTrue(controller.lastError, controller.lastError.startsWith("ADB 已连接，读取电视状态失败。"));
        // The failure is queued at the inspection stage, and neither the state nor the connection
        // is kept.
        assertEquals(FailureStage.INSPECTION, controller.queued);
        assertNull(controller.state);
        assertNull(controller.connection);
    }

    /** Connected to a TV with the STANDARD edition, whose desktop the TV lists. */
    private TvSetupController connectWithStandard(Tv tv) throws Exception {
        String pkg = Edition.STANDARD.packageName;
        tv.install(pkg, new byte[]{1, 2, 3});
        // The home component is added so that set-home-activity accepts it; the three bytes
        // installed above are no APK, so the identity must come from the cache entry below.
        tv.homes.add(Edition.STANDARD.homeComponent());
        TvSetupController controller = connect(tv);
        // No APK made here passes the signer pin: the identity it would give is put where
        // identifyPackage keeps it, and the dashboard's refresh reads it.
        String path = tv.packages.get(pkg);
        ApkIdentity identity = new ApkIdentity(Edition.STANDARD, "1.0", 1L, 21, new LinkedHashSet());
        // The key has the form user:package:path with user 0, the same form StandInTv.keepVerified
        // uses.
        controller.profile.identityCache.put("0:" + pkg + ":" + path, new InstalledPackage(pkg, identity, path, "00"));
        // The refresh looks the installed package up again and now finds the cached identity.
        StandInTv.run(controller, "正在刷新电视状态", new SessionTask(controller, 3));
        return controller;
    }

    private static void run(TvSetupController controller, String action, int mode) throws Exception {
        // The tests use mode 10 to set the desktop, 8 to restore the factory one and 9 to
        // uninstall, as their assertions show.
        controller.runWithConfig(action, new ResultMapper(mode));
        StandInTv.finish(controller);
    }

    @Test
    public void setTheDesktopThenRestoreTheFactoryOneAndUninstall() throws Exception {
        Tv tv = new Tv();
        String stock = tv.home;
        TvSetupController controller = connectWithStandard(tv);

        run(controller, "设置默认桌面", 10);
        assertEquals(Edition.STANDARD.homeComponent(), tv.home);
        assertEquals(tv.home, controller.state.home);
        // The role follows home, because the Tv answers the HOME role holder with the package part
        // of home.
        assertEquals(Edition.STANDARD.packageName, controller.state.role);
        assertEquals("已核实系统默认桌面为 标准版，可用遥控器按 Home 体验", controller.lastError);

        run(controller, "恢复原厂桌面", 8);
        assertEquals(stock, tv.home);
        assertEquals(stock, controller.state.home);
        assertEquals(WizardStep.RESTORE, controller.currentScreen);
        assertEquals("原厂桌面已恢复并在前台，已保留 标准版", controller.lastError);
        // After the restore, the controller recommends the kept edition for this TV's id.
        assertEquals(new Pair(controller.state.tvId, Edition.STANDARD), controller.recommendation);

        run(controller, "卸载 CyteBex", 9);
        assertFalse(tv.packages.containsKey(Edition.STANDARD.packageName));
        // On the Tv side, uninstall also drops the edition from homes and clears home if it
        // pointed there.
        assertTrue(controller.state.installed.isEmpty());
        assertEquals(WizardStep.DASH, controller.currentScreen);
        assertEquals("已核实当前电视用户已卸载 标准版", controller.lastError);
    }

    @Test
    public void aTvThatRefusesKeepsItsStateAndTheErrorShows() throws Exception {
        Tv tv = new Tv();
        // Each entry is the start of a command line. The Tv answers any line beginning with it
        // with an "Error:" line and exit code 1.
        tv.refused.add("pm uninstall");
        tv.refused.add("pm set-home-activity");
        TvSetupController controller = connectWithStandard(tv);
        ScreenState before = controller.state;

        run(controller, "卸载 CyteBex", 9);
        assertTrue(tv.packages.containsKey(Edition.STANDARD.packageName));
        // The state still equals the one read before, because the failed uninstall changed
        // nothing.
        assertEquals(before, controller.state);
        assertEquals("电视没有完成卸载：Error: the stand-in TV refuses pm uninstall", controller.lastError);

        // On the TV app's desktop, the TV does not go back to the factory one.
        tv.home = Edition.STANDARD.homeComponent();
        StandInTv.run(controller, "正在刷新电视状态", new SessionTask(controller, 3));
        run(controller, "恢复原厂桌面", 8);
        // set-home-activity is refused, so the TV's home stays on the edition and no
        // recommendation is made.
        assertEquals(Edition.STANDARD.homeComponent(), tv.home);
        assertEquals(tv.home, controller.state.home);
        assertNull(controller.recommendation);
        assertEquals("系统尚未选回原厂桌面，请在电视上手动选择后重试，CyteBex 已保留", controller.lastError);
    }
}

/*
 * Before each test, a Tv with the standard edition installed and one other accessibility service
 * enabled is started and connected. The controller's profile is told the installed APK is
 * verified, and SessionTask kind 3 refreshes the state. guard runs ConnectTask to configure or
 * remove the permissions. It expects the PERMISSION_RESULT screen and returns one status per
 * InstallItem.ENTRIES item, checking that step i belongs to item i. Each test then checks the Tv's
 * secure settings, app ops, idle whitelist, secure writers and recovery flag directly.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.Tv;
import tv.TvDaemon;

import static update.VerifyStatus.FAILED;
import static update.VerifyStatus.STOPPED;
import static update.VerifyStatus.UNVERIFIED;
import static update.VerifyStatus.VERIFIED;

/** Configuring and removing the guard permissions as the guard sheet's confirm button starts it (ConnectTask). */
@RunWith(RobolectricTestRunner.class)
public final class GuardPermissionTest {
    private static final String PKG = Edition.STANDARD.packageName;
    /**
     * The installed path that keepVerified records for the package. InstallTaskTest expects the
     * same form after an install.
     */
    private static final String PATH = "/data/app/" + PKG + "/base.apk";
    /** Another accessibility service the TV runs; the guard's writes keep it. */
    private static final String REMOTE = "com.example.remote/com.example.remote.KeyService";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Tv tv = new Tv();
    private TvDaemon daemon;
    private TvSetupController controller;

    @Before
    public void connect() throws Exception {
        tv.install(PKG, new byte[]{1, 2, 3});
        // Starting with another service enabled shows that the guard appends its own entry and, on
        // removal, leaves this one in place.
        tv.secure.put("enabled_accessibility_services", REMOTE);
        tv.secure.put("accessibility_enabled", "1");
        daemon = StandInTv.start(folder, tv);
        controller = StandInTv.connect(daemon);
        StandInTv.keepVerified(controller.profile, PKG, PATH, new ApkIdentity(Edition.STANDARD, "4.1", 41, 21, new LinkedHashSet<Object>(InstallItem.ENTRIES)));
        run("正在刷新电视状态", new SessionTask(controller, 3));
    }

    @After
    public void stop() throws Exception {
        // Closing here releases the daemon's port even when a test fails.
        daemon.close();
    }

    private void run(String text, kotlin.jvm.functions.Function0 task) throws Exception {
        StandInTv.run(controller, text, task);
    }

    /** GuardPermissionTask's task; the report's statuses, each step filed under its own item. */
    private List<VerifyStatus> guard(boolean enable) throws Exception {
        run(enable ? "正在配置守护权限" : "正在解除守护权限", new ConnectTask(controller, controller.state, controller.edition, enable, true));
        assertEquals(WizardStep.PERMISSION_RESULT, controller.currentScreen);
        List<VerifyStatus> statuses = new ArrayList<VerifyStatus>();
        // The report must hold at least as many steps as ENTRIES, or get throws and the test
        // fails.
        for (int i = 0; i < InstallItem.ENTRIES.size(); i++) {
            GuardStep step = (GuardStep) controller.report.steps.get(i);
            assertEquals(InstallItem.ENTRIES.get(i), step.item);
            statuses.add(step.status);
        }
        return statuses;
    }

    private Map<String, String> ops(String mode) {
        Map<String, String> ops = new HashMap<String, String>();
        // Maps every op the Tv knows, keyed "package op", to one mode, so the whole appOps map can
        // be compared at once.
        for (String op : tv.ops) ops.put(PKG + " " + op, mode);
        return ops;
    }

    @Test
    public void configuringSetsEveryItemOnTheTvAndRemovingClearsThem() throws Exception {
        // Recovery stays UNVERIFIED: the TV app's reply does not carry its in-app switch.
        assertEquals(Arrays.asList(VERIFIED, UNVERIFIED, VERIFIED, VERIFIED, VERIFIED, VERIFIED, VERIFIED), guard(true));
        assertTrue(((GuardStep) controller.report.steps.get(1)).detail.contains("电视已接收开启请求"));
        assertNull(controller.lastError);
        // Enabled services are joined with ':'. Configuring puts the guard's component after the
        // existing entry.
        assertEquals(REMOTE + ":" + Edition.STANDARD.componentName(), tv.secure.get("enabled_accessibility_services"));
        assertEquals(PKG + "/app.orchard.tv.guard.RevivalListener", tv.secure.get("enabled_notification_listeners"));
        assertEquals(ops("allow"), tv.appOps);
        assertEquals(Arrays.asList(PKG), new ArrayList<String>(tv.idleWhitelist));
        assertTrue(tv.secureWriters.contains(PKG) && tv.recovery);
        assertEquals(ServiceState.CONNECTED, controller.state.guards.get(Edition.STANDARD));

        // A result row's "打开电视设置" (ProgressTask kind 7) opens the item's page on the TV.
        run("正在打开电视设置", new TvSetupTask(controller, controller.state, controller.edition, InstallItem.ACCESS, 5));
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", tv.settingsPage);
        assertTrue(controller.lastError, controller.lastError.startsWith("已请求在电视上打开设置"));

        assertEquals(Arrays.asList(VERIFIED, UNVERIFIED, VERIFIED, VERIFIED, VERIFIED, VERIFIED, VERIFIED), guard(false));
        // Removing takes out only the guard's component, so the earlier service remains the whole
        // value.
        assertEquals(REMOTE, tv.secure.get("enabled_accessibility_services"));
        assertNull(tv.secure.get("enabled_notification_listeners"));
        assertEquals(ops("ignore"), tv.appOps);
        assertTrue(tv.idleWhitelist.isEmpty() && tv.secureWriters.isEmpty() && !tv.recovery);
        assertEquals(ServiceState.OFF, controller.state.guards.get(Edition.STANDARD));
    }

    @Test
    public void aRefusedItemFailsAndAUserSwitchStopsTheItemsAfterIt() throws Exception {
        // Both the cmd form and the plain form of the SYSTEM_ALERT_WINDOW command are refused, so
        // OVERLAY (index 3) ends FAILED with its key in the detail.
        tv.refused.addAll(Arrays.asList("cmd appops set " + PKG + " SYSTEM_ALERT_WINDOW", "appops set " + PKG + " SYSTEM_ALERT_WINDOW"));
        // After the GET_USAGE_STATS command the Tv switches to user 10. Item 5 becomes UNVERIFIED
        // and item 6 STOPPED, both with the same reason.
        tv.switchAfter = "cmd appops set --user 0 " + PKG + " GET_USAGE_STATS allow";
        tv.switchTo = 10;

        assertEquals(Arrays.asList(VERIFIED, UNVERIFIED, VERIFIED, FAILED, VERIFIED, UNVERIFIED, STOPPED), guard(true));
        List<?> steps = controller.report.steps;
        assertEquals("更改后电视未确认。" + InstallItem.OVERLAY.key, ((GuardStep) steps.get(3)).detail);
        String reason = "连接或操作对象无法确认，请重新连接原电视，再检查各项状态。";
        assertEquals(reason, ((GuardStep) steps.get(5)).detail);
        assertEquals(reason, ((GuardStep) steps.get(6)).detail);
        // The TV now reads as another user's: the report is shown without a new state.
        assertEquals("复核时连接或操作对象已变化。以下是本次已取得的结果。", controller.lastError);
        // Because the target changed, the controller drops its state instead of storing a
        // refreshed one.
        assertNull(controller.state);
    }
}

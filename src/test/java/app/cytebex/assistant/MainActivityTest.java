/*
 * Walks MainActivity's setup wizard under Robolectric, mostly against a TvDaemon started by
 * StandInTv.start over a Tv model whose props, packages, home screens and install failure each
 * test arranges. connect starts the daemon, connects the activity to its loopback endpoint and
 * uses StandInTv.finish to let the session's background task complete. Given an identity, connect
 * also installs that edition's package, has StandInTv.keepVerified record it in the profile and
 * refreshes the dashboard. Tests then tap labels found by exact text on the window or the latest
 * dialog and read TvSetupController fields such as currentScreen, lastError, progressText and
 * report. stop closes the daemon after each test.
 */
package app.cytebex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.security2.SecurityUtils;

import tv.Tv;
import tv.TvDaemon;

import update.ApkIdentity;
import update.ConnectionMode;
import update.Edition;
import update.Endpoint;
import update.InstallItem;
import update.NearbyEndpoint;
import update.ProgressTask;
import update.ReadyApk;
import update.ReleaseApk;
import update.ServiceType;
import update.StandInTv;
import update.TvRelease;
import update.TvSetupController;
import update.TvSetupTask;
import update.UpdateTask;

import update.WizardStep;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    /**
     * Its root is handed to StandInTv.start for the daemon's files, and gives the APK file in the
     * install test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by connect or by a test that starts pairing; stays null in tests that never start a
     * daemon, hence the null check in stop.
     */
    private TvDaemon daemon;

    @After
    public void stop() throws Exception {
        if (daemon != null) {
            daemon.close();
        }
    }

    @Test
    public void opensOnDiscover() {
        // A fresh activity opens on the discovery step and its nearby-TV list.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WizardStep.DISCOVER, activity.session.currentScreen);
        assertNotNull(find(activity.getWindow().getDecorView(), "附近的电视"));
    }

    // The CONNECT screen hands the typed address to PairingTask, which refuses a loopback TV.
    @Test
    public void loopbackAddressIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Switches to the CONNECT screen whose two fields hold the address and the port.
        find(screen, "输入地址连接").performClick();
        List<EditText> fields = new ArrayList<>();
        collectFields(screen, fields);
        // Depth-first order puts the address field first and the port field second.
        fields.get(0).setText("127.0.0.1");
        fields.get(1).setText("5555");
        find(screen, "连接").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertNotNull(find(sheet.getWindow().getDecorView(), "核对电视地址"));
        assertNotNull(find(sheet.getWindow().getDecorView(), "请选择同一家庭网络里的电视地址"));
        // The refusal keeps the wizard on CONNECT and shows the reason in a sheet instead.
        assertEquals(WizardStep.CONNECT, activity.session.currentScreen);
    }

    // Discovery's list as NsdDiscoverer hands it on: past three TVs the device sheet lists them
    // all, and the connection-type sheet lists what the chosen TV announces.
    @Test
    public void theDeviceAndConnectionTypeSheetsListTheDiscoveredTvs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<NearbyEndpoint> found = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            found.add(new NearbyEndpoint("TV " + i, "192.168.77." + i, 37001, ServiceType.CONNECT));
        }
        found.add(new NearbyEndpoint("TV 4", "192.168.77.4", 37002, ServiceType.PAIR));
        activity.onResult(found);
        click(find(screen(activity), "查看全部 5 个"));
        // The first "TV 4" row matched is the CONNECT entry, index 3 in the list, as the assertion
        // below expects.
        click(find(sheet(), "TV 4"));
        assertEquals(found.get(3), activity.selected);
        click(find(screen(activity), "连接方式"));
        // The connection-type sheet lists both services announced for the selected TV.
        assertNotNull(find(sheet(), ServiceType.CONNECT.label));
        assertNotNull(find(sheet(), ServiceType.PAIR.label));
    }

    @Test
    public void connectingShowsTheTvsModelAndEditionsOnDash() throws Exception {
        Tv tv = new Tv();
        // The model name shown on the dashboard comes from this property.
        tv.props.put("ro.product.model", "Living Room TV");
        MainActivity activity = connect(tv, new ApkIdentity(Edition.STANDARD, "4.1", 41, 21, new LinkedHashSet()));
        assertEquals(WizardStep.DASH, activity.session.currentScreen);
        assertNotNull(find(screen(activity), "Living Room TV"));
        assertNotNull(find(screen(activity), "CyteBex 标准版"));
        assertNotNull(find(screen(activity), "版本 4.1"));
    }

    // The PAIR screen's job as PairingTask starts it once the address passed its check.
    @Test
    public void aWrongPairingCodeShowsThePairingFailure() throws Exception {
        daemon = StandInTv.start(folder, new Tv());
        // The daemon expects code 482916 while the task below sends 482961, so the pairing fails.
        daemon.startPairing("127.0.0.1", 0, "482916");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.goToStep(WizardStep.PAIR);
        TvSetupController session = activity.session;
        // Built directly with the loopback address, which the CONNECT screen's address check would
        // refuse.
        session.startTask("等待电视完成配对", new UpdateTask(session, new Endpoint("127.0.0.1", daemon.pairServer.getLocalPort()), "482961", 4));
        finish(session);
        assertEquals(WizardStep.PAIR, session.currentScreen);
        // The failure keeps the PAIR step and explains the pairing failure in a sheet.
        assertNotNull(find(sheet(), "配对未完成。请保持电视配对码弹窗打开，核对弹窗上的配对端口和当前六位码后再试。"));
    }

    // The release as StateVerifyTask hands it to TvSetupTask kind 6; the APK picked on the phone as
    // UpdateTask's default branch hands it on behind the signer pin (ProgressTask kind 11).
    @Test
    public void anEditionAndInstallOnlyThenConfirmStartTheInstall() throws Exception {
        Tv tv = new Tv();
        // Recorded so the failed install can be shown to leave the TV's home screen unchanged.
        String home = tv.home;
        MainActivity activity = connect(tv, null);
        TvSetupController session = activity.session;
        // Two editions published in release 1.2, standard first, so the edition picker starts on
        // the standard edition.
        LinkedHashMap<Edition, ReleaseApk> packages = new LinkedHashMap<Edition, ReleaseApk>();
        packages.put(Edition.STANDARD, new ReleaseApk("00", Collections.emptyList(), 12L, 21));
        packages.put(Edition.LITE, new ReleaseApk("11", Collections.emptyList(), 12L, 14));
        // Set by hand because the task is invoked directly rather than through the screens.
        session.currentScreen = WizardStep.INSTALL;
        new TvSetupTask(session, session.state, session.profile.buildProfile(session.state), new TvRelease("1.2", packages, "官网"), 6).invoke();
        // Tasks invoked directly do not refresh the screen, so updateUi redraws it before the next
        // taps.
        activity.updateUi();
        click(find(screen(activity), "CyteBex 标准版"));
        click(find(sheet(), "Lite"));
        // An empty file; its real SHA-256 is passed to ReadyApk, so hash and file agree.
        File apk = folder.newFile();
        new ProgressTask(session, new ReadyApk(apk, new ApkIdentity(Edition.LITE, "1.2", 12L, 14, new LinkedHashSet()), SecurityUtils.sha256Hex(apk), Collections.emptySet()), 11).invoke();
        activity.updateUi();
        // Install-only is chosen before the install button, so the confirmation sheet asks only
        // about installing.
        click(find(screen(activity), "仅安装"));
        click(find(screen(activity), "安装"));
        assertNotNull(find(sheet(), "安装 CyteBex Lite？"));
        // Set before confirming so the install the daemon runs reports this failure.
        tv.installFailure = "INSTALL_FAILED_INSUFFICIENT_STORAGE";
        click(find(sheet(), "确认安装"));
        // The progress text is set by the confirm tap itself, before the background task runs.
        assertEquals("正在安装 CyteBex 1.2", session.progressText);
        finish(session);
        // The raw platform failure code is shown as a readable message about TV storage.
        assertEquals("电视存储空间不足，请在电视上清理空间后重试", session.lastError);
        assertEquals(WizardStep.INSTALL, session.currentScreen);
        assertEquals(home, tv.home);
    }

    @Test
    public void configuringTheGuardShowsOneResultRowPerItem() throws Exception {
        // The identity lists every InstallItem, so the guard setup configures each of them.
        MainActivity activity = connect(new Tv(), new ApkIdentity(Edition.STANDARD, "4.1", 41, 21, new LinkedHashSet<Object>(InstallItem.ENTRIES)));
        click(find(screen(activity), "守护权限"));
        assertEquals(WizardStep.PERMISSIONS, activity.session.currentScreen);
        click(find(screen(activity), "配置守护"));
        click(find(sheet(), "确认配置"));
        finish(activity.session);
        assertEquals(WizardStep.PERMISSION_RESULT, activity.session.currentScreen);
        // The report has exactly one step per item, and each item's label appears on the result
        // screen.
        assertEquals(InstallItem.ENTRIES.size(), activity.session.report.steps.size());
        for (Object item : InstallItem.ENTRIES) {
            assertNotNull(find(screen(activity), ((InstallItem) item).label));
        }
    }

    @Test
    public void settingTheDesktopThenRestoringTheFactoryOneShowsRestore() throws Exception {
        Tv tv = new Tv();
        String stock = tv.home;
        // Makes the standard edition's home component one of the TV's selectable home screens.
        tv.homes.add(Edition.STANDARD.homeComponent());
        MainActivity activity = connect(tv, new ApkIdentity(Edition.STANDARD, "4.1", 41, 21, new LinkedHashSet()));
        click(find(screen(activity), "设为默认桌面"));
        click(find(sheet(), "确认设置"));
        finish(activity.session);
        // The TV's home is now the edition's component; restoring below must return it to the
        // stock value saved above.
        assertEquals(Edition.STANDARD.homeComponent(), tv.home);
        click(find(screen(activity), "恢复原厂桌面"));
        click(find(sheet(), "确认恢复"));
        finish(activity.session);
        assertEquals(WizardStep.RESTORE, activity.session.currentScreen);
        assertEquals(stock, tv.home);
        assertNotNull(find(screen(activity), "可以卸载 CyteBex 标准版"));
    }

    @Test
    public void connectingAnotherTvClosesTheLinkAndReturnsToDiscover() throws Exception {
        MainActivity activity = connect(new Tv(), null);
        // One link is open after connect.
        assertEquals(1, links());
        click(find(screen(activity), "连接其他电视"));
        assertEquals(WizardStep.DISCOVER, activity.session.currentScreen);
        // Connection and state are cleared at once by the tap, before the daemon has closed its
        // side.
        assertNull(activity.session.connection);
        assertNull(activity.session.state);
        // The daemon drops the link on its own threads, so this polls up to 100 times at 50 ms,
        // five seconds in all.
        for (int i = 0; i < 100 && links() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, links());
    }

    private int links() {
        // Locks the same list the daemon changes from its threads, so the size is read
        // consistently.
        synchronized (daemon.links) {
            return daemon.links.size();
        }
    }

    /**
     * Connected to the stand-in TV as the CONNECT screen connects. With an identity, the TV has
     * that edition installed and, behind the TV app's signer pin, the manager's identity cache
     * holds it as an earlier check verified it (and keeps it when the guard clears the cache).
     */
    private MainActivity connect(Tv tv, ApkIdentity identity) throws Exception {
        // Without an identity no package is installed and no verification is recorded.
        String pkg = identity != null ? identity.edition.packageName : null;
        if (pkg != null) {
            // Three bytes stand for the installed APK; keepVerified receives the same entry from
            // tv.packages.
            tv.install(pkg, new byte[]{1, 2, 3});
        }
        daemon = StandInTv.start(folder, tv);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The endpoint is the daemon's loopback port, and the mode is left UNKNOWN.
        activity.connectTo(new Endpoint("127.0.0.1", daemon.port()), ConnectionMode.UNKNOWN);
        finish(activity.session);
        if (pkg != null) {
            // Recorded after the first connect finishes, then a refresh makes the dashboard read
            // the verified identity.
            StandInTv.keepVerified(activity.session.profile, pkg, tv.packages.get(pkg), identity);
            click(find(screen(activity), "刷新状态"));
            finish(activity.session);
        }
        return activity;
    }

    private static void finish(TvSetupController session) throws Exception {
        StandInTv.finish(session);
    }

    private static View screen(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    private static View sheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** A tap on a row's text reaches the row. */
    private static void click(View view) {
        // Unlike the other test class's click, the looper is not idled here; tests call finish
        // where a tap starts a task.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // An exact match on the full text with no trimming; the first match in depth-first order
        // is returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Fields are collected in depth-first child order, the order the CONNECT test relies on.
     */
    private static void collectFields(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}

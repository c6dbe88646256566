package app.cytebex.assistant;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import update.ActionRunner;
import update.ActivityAction2;
import update.ApkIdentity;
import update.ButtonStyle;
import update.CloseTask;
import update.ColorTheme;
import update.ConnectionMode;
import update.DeviceSheet;
import update.DispatchTask;
import update.Endpoint;
import update.FailureStage;
import update.InstallTask;
import update.InstalledPackage;
import update.LicenseSheet;
import update.MainActionHandler;
import update.NearbyEndpoint;
import update.NsdDiscoverer;
import update.PairingTask;
import update.ResultCallback;
import update.ScreenState;
import update.ServiceState;
import update.ServiceType;
import update.SheetAction;
import update.SwitchMaps;
import update.TextChangeWatcher;
import update.ThemedActivity;
import update.TvSetupController;
import update.TvSetupTask;
import update.WizardStep;

/**
 * The setup wizard. Its state lives in a TvSetupController that outlives configuration changes;
 * the page is rebuilt from it whenever the controller reports, and the typed texts live in the
 * fields below.
 */
public final class MainActivity extends ThemedActivity implements ResultCallback {
    public TvSetupController session;
    public NsdDiscoverer discoverer;
    public LinearLayout root;
    public ScrollView scrollView;
    // The step drawn last; a redraw of the same step keeps its scroll offset.
    public WizardStep shownStep;
    public List<NearbyEndpoint> services = Collections.emptyList();
    public NearbyEndpoint selected;
    public String host = "";
    public String port = "";
    public String pairPort = "";
    public String pairCode = "";
    public String savedHost;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returned by onRetainNonConfigurationInstance, so a rotation keeps a running connection
        // and task instead of starting a new controller.
        Object retained = getLastNonConfigurationInstance();
        session = retained instanceof TvSetupController
                ? (TvSetupController) retained
                : new TvSetupController(getApplicationContext());
        root = buildRootLayout();
        discoverer = new NsdDiscoverer(this, this);
        savedHost = session.prefs.getString("host", null);
        Endpoint saved = session.loadSavedDevice();
        if (saved != null) {
            host = saved.host;
            port = String.valueOf(saved.port);
        }
        // Points the controller's reports at this instance; onDestroy clears it again.
        session.task = () -> {
            updateUi();
            return Unit.INSTANCE;
        };
        updateUi();
    }

    @Override
    public final void onResume() {
        super.onResume();
        discoverer.start();
    }

    @Override
    public final void onPause() {
        discoverer.stop();
        super.onPause();
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return session;
    }

    @Override
    public final void onDestroy() {
        session.task = null;
        // On a real exit nothing more may start, and the connection is closed after the queued
        // work, on the controller's own thread.
        if (!isChangingConfigurations()) {
            session.cancelled.set(true);
            session.executor.execute(new CloseTask(session.connection, 1));
            session.executor.shutdown();
        }
        super.onDestroy();
    }

    /** NsdDiscoverer's list; the selection stays on its TV while that TV is still announced. */
    @Override
    public final void onResult(List<NearbyEndpoint> list) {
        services = list;
        if (selected == null || !list.contains(selected)) {
            selected = list.isEmpty() ? null : list.get(0);
        }
        if (session.currentScreen == WizardStep.DISCOVER) {
            updateUi();
        }
    }

    public final void goToStep(WizardStep step) {
        session.currentScreen = step;
        updateUi();
    }

    /** Rebuilds the page of the current step, then shows a failure the controller has queued. */
    public final void updateUi() {
        WizardStep step = session.currentScreen;
        // The offset is kept in the controller, which DispatchTask kind 2 reapplies after layout.
        session.retryCount = step == shownStep && scrollView != null ? scrollView.getScrollY() : 0;
        shownStep = step;
        savedHost = session.prefs.getString("host", null);
        LinearLayout body = verticalLayout();
        LinearLayout actions = verticalLayout();
        Function0 back = null;
        switch (SwitchMaps.$SwitchMap$update$WizardStep[step.ordinal()]) {
            case 1:
                buildDiscover(body, actions);
                break;
            case 2:
                buildConnect(body, actions);
                back = new MainActionHandler(this, 17);
                break;
            case 3:
                buildPair(body, actions);
                back = new MainActionHandler(this, 17);
                break;
            default:
                // DASH, and the steps that have no page of their own.
                buildDash(body, actions);
                break;
        }
        scrollView = buildScrollPage(root, body, actions, back);
        if (session.retryCount > 0) {
            scrollView.post(new DispatchTask(scrollView, this, 2));
        }
        FailureStage stage = session.queued;
        if (stage != null && session.progressText == null) {
            session.queued = null;
            showFailure(stage);
        }
    }

    /** Kotlin's default-argument accessor; PairingTask passes both arguments, so mask is unused. */
    public static void connectTo(MainActivity activity, Endpoint endpoint, ConnectionMode mode, int mask) {
        activity.connectTo(endpoint, mode);
    }

    /**
     * Connects on the controller's thread (TvSetupTask kind 4); the discoverer lets it look for
     * the TV's new port when the known one stops answering.
     */
    public final void connectTo(Endpoint endpoint, ConnectionMode mode) {
        if (session.progressText != null) {
            return;
        }
        // Kept for the failure sheet, which offers pairing with this TV.
        session.lastDevice = endpoint;
        session.startTask("正在连接电视", new TvSetupTask(session, discoverer, mode, endpoint, 4));
    }

    public static void openTvSetup(MainActivity activity) {
        activity.goToStep(WizardStep.PAIR);
    }

    public static void openManualConnect(MainActivity activity) {
        activity.goToStep(WizardStep.CONNECT);
    }

    /** Before a new pairing: the sheet and error of the attempt before go. */
    public final void clearPairing() {
        dismissDialog();
        session.queued = null;
        session.lastError = null;
    }

    public final void onHostInput(String text) {
        host = text;
    }

    /** Installs the confirmed CyteBex version on the TV (InstallTask); the guard sheet comes here too. */
    public final void startInstall(String version) {
        if (session.state != null) {
            session.startTask("正在安装 CyteBex " + version, new InstallTask(session, session.state));
        }
    }

    public final void retryConnection() {
        Endpoint endpoint = session.device != null ? session.device
                : session.lastDevice != null ? session.lastDevice : session.loadSavedDevice();
        if (endpoint == null) {
            goToStep(WizardStep.DISCOVER);
            return;
        }
        connectTo(endpoint, endpoint.host.equals(savedHost) ? ConnectionMode.WIRELESS : ConnectionMode.UNKNOWN);
    }

    /** A pairing service opens PAIR filled in; the other kinds connect at once. */
    public final void startPairing(NearbyEndpoint service) {
        if (service.kind != ServiceType.PAIR) {
            connectDevice(service);
            return;
        }
        host = service.host;
        pairPort = String.valueOf(service.port);
        pairCode = "";
        goToStep(WizardStep.PAIR);
    }

    public final void connectDevice(NearbyEndpoint service) {
        if (service.kind == ServiceType.PAIR) {
            startPairing(service);
            return;
        }
        host = service.host;
        port = String.valueOf(service.port);
        connectTo(new Endpoint(service.host, service.port),
                service.kind == ServiceType.CONNECT ? ConnectionMode.WIRELESS : ConnectionMode.LEGACY);
    }

    public final void showDevices(ArrayList list, NearbyEndpoint current) {
        showDialogDefault(this, "附近的电视", list.size() + " 个连接入口", 2130968602, null,
                Collections.singletonList(new SheetAction(4, null, "关闭")), new DeviceSheet(this, list, current), 40);
    }

    public final String deviceName(NearbyEndpoint service) {
        return service.name == null || service.name.trim().isEmpty() ? service.host : service.name;
    }

    public final String deviceAddress(NearbyEndpoint service) {
        return new Endpoint(service.host, service.port).toAuthority() + " · " + service.kind.label;
    }

    /** The connection-type sheet: every service the selected TV announces. */
    public final void showConnectionTypes() {
        NearbyEndpoint chosen = selected;
        if (chosen == null) {
            return;
        }
        ArrayList sameTv = new ArrayList();
        for (NearbyEndpoint service : services) {
            if (service.host.equals(chosen.host)) {
                sameTv.add(service);
            }
        }
        showDialogDefault(this, "选择连接方式", deviceName(chosen), 2130968602, null,
                Collections.singletonList(new SheetAction(4, null, "关闭")), new LicenseSheet(this, sameTv, 1), 40);
    }

    /** The connection-failure sheet: the message and the ways on (TvSetupTask kind 2). */
    public final void showFailure(FailureStage stage) {
        String title;
        switch (SwitchMaps.$SwitchMap$update$FailureStage[stage.ordinal()]) {
            case 1:
                title = "读取电视状态失败";
                break;
            case 2:
                title = "电视尚未授权";
                break;
            case 3:
                title = "配对未完成";
                break;
            default:
                title = "未能连接电视";
                break;
        }
        Endpoint endpoint = session.lastDevice;
        String message = session.lastError == null ? "" : session.lastError;
        showDialogDefault(this, title, endpoint == null ? "" : endpoint.toAuthority(), 0, ColorTheme.AMBER,
                Collections.singletonList(new SheetAction(4, null, "关闭")),
                new TvSetupTask(this, message, stage, endpoint, 2), 36);
    }

    private void buildDiscover(LinearLayout body, LinearLayout actions) {
        addWithTopMargin(this, body, buildHeader("附近的电视", "手机与电视连接同一家庭网络，并在电视上打开无线调试。"), 0, 0, 14);
        List<NearbyEndpoint> found = services;
        if (found.isEmpty()) {
            addWithTopMargin(this, body, buildCard("正在查找附近的电视…", "电视打开无线调试后会显示在这里。", 2130968602, ColorTheme.BLUE, true, null), 0, compactSpacing(), 10);
        } else {
            // At most three rows here; the device sheet lists them all.
            int shown = Math.min(3, found.size());
            LinearLayout[] rows = new LinearLayout[shown];
            for (int i = 0; i < shown; i++) {
                NearbyEndpoint service = found.get(i);
                rows[i] = buildListItem(this, deviceName(service), deviceAddress(service), 2130968602, null, null, service.equals(selected), false, new ActivityAction2(this, service, 1), 984);
            }
            addWithTopMargin(this, body, buildCardGroup(rows), 0, compactSpacing(), 10);
            if (found.size() > shown) {
                addWithTopMargin(this, body, makeLink("查看全部 " + found.size() + " 个", true, new DeviceSheet(this, new ArrayList(found), selected)), 0, 4, 10);
            }
        }
        addStatus(body);
        boolean idle = session.progressText == null;
        addWithTopMargin(this, actions, buttonRow(
                buildButton("连接方式", ButtonStyle.SECONDARY, idle && selected != null, null, () -> {
                    showConnectionTypes();
                    return Unit.INSTANCE;
                }),
                buildButton("连接", ButtonStyle.PRIMARY, idle && selected != null, null, new ActivityAction2(selected, this))), 0, 0, 14);
        addWithTopMargin(this, actions, buttonRow(
                makeLink("输入地址连接", idle, new ActionRunner(0, this, MainActivity.class, "openManualConnect", "openManualConnect()V", 0, 0, 8)),
                makeLink("使用六位配对码", idle, new ActionRunner(0, this, MainActivity.class, "openTvSetup", "openTvSetup()V", 0, 0, 7))), 0, 6, 10);
    }

    private void buildConnect(LinearLayout body, LinearLayout actions) {
        addWithTopMargin(this, body, buildHeader("输入电视地址", "地址和端口显示在电视的无线调试或网络设置中。"), 0, 0, 14);
        addField(body, "电视 IP 地址", host, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, new ActionRunner(1, this, MainActivity.class, "onHostInput", "onHostInput(Ljava/lang/String;)V", 0, 0, 15));
        addField(body, "端口", port, InputType.TYPE_CLASS_NUMBER, new PairingTask(false, this, 0));
        addStatus(body);
        boolean idle = session.progressText == null;
        addWithTopMargin(this, actions, buildButton("连接", ButtonStyle.PRIMARY, idle, null, new PairingTask(false, this, 1)), 0, 0, 14);
        addWithTopMargin(this, actions, makeLink("使用六位配对码", idle, new ActionRunner(0, this, MainActivity.class, "openTvSetup", "openTvSetup()V", 0, 0, 9)), 0, 6, 10);
    }

    private void buildPair(LinearLayout body, LinearLayout actions) {
        addWithTopMargin(this, body, buildHeader("使用配对码配对", "在电视的无线调试中选「使用配对码配对设备」，再填写电视显示的内容。"), 0, 0, 14);
        addField(body, "电视 IP 地址", host, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, new ActionRunner(1, this, MainActivity.class, "onHostInput", "onHostInput(Ljava/lang/String;)V", 0, 0, 15));
        addField(body, "配对端口", pairPort, InputType.TYPE_CLASS_NUMBER, new PairingTask(true, this, 0));
        addField(body, "六位配对码", pairCode, InputType.TYPE_CLASS_NUMBER, text -> {
            pairCode = (String) text;
            return Unit.INSTANCE;
        });
        addStatus(body);
        boolean idle = session.progressText == null;
        addWithTopMargin(this, actions, buildButton("配对", ButtonStyle.PRIMARY, idle, null, new PairingTask(true, this, 1)), 0, 0, 14);
        addWithTopMargin(this, actions, makeLink("输入地址连接", idle, new ActionRunner(0, this, MainActivity.class, "openManualConnect", "openManualConnect()V", 0, 0, 10)), 0, 6, 10);
    }

    private void buildDash(LinearLayout body, LinearLayout actions) {
        ScreenState state = session.state;
        Endpoint device = session.device != null ? session.device : session.loadSavedDevice();
        addWithTopMargin(this, body, buildHeader(state != null ? state.model : "电视", device != null ? device.toAuthority() : ""), 0, 0, 14);
        boolean idle = session.progressText == null;
        if (state == null) {
            // Not connected yet, or the connection dropped (StatusUpdate kind 1).
            addStatus(body);
            addWithTopMargin(this, actions, buildButton("连接电视", ButtonStyle.PRIMARY, idle, null, new ActionRunner(0, this, MainActivity.class, "retryConnection", "retryConnection()V", 0, 0, 12)), 0, 0, 14);
            addWithTopMargin(this, actions, makeLink("连接其他电视", idle, new MainActionHandler(this, 17)), 0, 6, 10);
            return;
        }
        ArrayList<LinearLayout> rows = new ArrayList<LinearLayout>();
        rows.add(buildKeyValueRow("安卓 API", String.valueOf(state.api)));
        rows.add(buildKeyValueRow("电视用户", String.valueOf(state.user)));
        rows.add(buildKeyValueRow("默认桌面", state.home != null ? state.home : "未读取到"));
        for (LinearLayout row : rows) {
            addWithTopMargin(this, body, row, 0, 6, 10);
        }
        ArrayList<LinearLayout> editions = new ArrayList<LinearLayout>();
        for (Object value : state.installed.values()) {
            ApkIdentity identity = ((InstalledPackage) value).identity;
            if (identity == null) {
                continue;
            }
            ServiceState guard = (ServiceState) state.guards.get(identity.edition);
            ColorTheme tone = guardTone(guard);
            LinearLayout tag = guard == null ? null : buildTag("守护 · " + guard.label, tone, true);
            editions.add(buildListItem(this, "CyteBex " + identity.edition.label, "版本 " + identity.version, 2130968602, tone, tag, false, true, null, 1760));
        }
        if (editions.isEmpty()) {
            addWithTopMargin(this, body, buildCard("电视上还没有安装 CyteBex", null, 2130968592, ColorTheme.NEUTRAL, false, null), 0, compactSpacing(), 10);
        } else {
            addWithTopMargin(this, body, buildCardGroup(editions.toArray(new LinearLayout[0])), 0, compactSpacing(), 10);
        }
        addStatus(body);
        addWithTopMargin(this, actions, buttonRow(
                buildButton("刷新状态", ButtonStyle.SECONDARY, idle, null, new MainActionHandler(this, 4)),
                buildButton("安装 CyteBex", ButtonStyle.PRIMARY, idle, null, new MainActionHandler(this, 0))), 0, 0, 14);
        addWithTopMargin(this, actions, makeLink("连接其他电视", idle, new MainActionHandler(this, 17)), 0, 6, 10);
    }

    /** Tone of a guard state: connected, unconfirmed, off, pending; anything else is unknown. */
    private ColorTheme guardTone(ServiceState guard) {
        if (guard == null) {
            return ColorTheme.NEUTRAL;
        }
        switch (SwitchMaps.$SwitchMap$update$ServiceState[guard.ordinal()]) {
            case 1:
                return ColorTheme.MINT;
            case 2:
                return ColorTheme.AMBER;
            case 3:
                return ColorTheme.NEUTRAL;
            case 4:
                return ColorTheme.BLUE;
            default:
                return ColorTheme.AMBER;
        }
    }

    /** The running task's progress, or the last error. */
    private void addStatus(LinearLayout body) {
        if (session.progressText != null) {
            addWithTopMargin(this, body, buildCard(session.progressText, null, 2130968592, ColorTheme.BLUE, true, null), 0, compactSpacing(), 10);
        } else if (session.lastError != null) {
            addWithTopMargin(this, body, buildCard(session.lastError, null, 2130968592, ColorTheme.AMBER, false, null), 0, compactSpacing(), 10);
        }
    }

    /** A labelled one-line field; its watcher stores each edit and never redraws. */
    private EditText addField(LinearLayout body, String label, String value, int inputType, Function1 listener) {
        addWithTopMargin(this, body, makeTextViewDefault(this, label, 12.5f, C_SUBTEXT, 8), 0, compactSpacing(), 10);
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setText(value);
        field.setTextSize(15.0f);
        field.setTextColor(C_TEXT);
        field.setHintTextColor(C_SUBTEXT);
        field.setHint(label);
        field.setBackground(roundedBox(C_SURFACE, 12, C_STROKE));
        setPaddingDp(field, 12, 10);
        // Added after setText, so the prefilled value does not count as an edit.
        field.addTextChangedListener(new TextChangeWatcher(listener));
        addWithTopMargin(this, body, field, 0, 5, 10);
        return field;
    }
}

package app.cytebex.assistant;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.Pair;
import kotlin.LazyKt;
import kotlin.Result;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import update.ActionRunner;
import update.ActivityResultUpdate;
import update.ApkIdentity;
import update.ButtonStyle;
import update.ClipboardLinkTask;
import update.CloseTask;
import update.ColorTheme;
import update.ConnectTask;
import update.ConnectionMode;
import update.DeviceAction;
import update.DeviceSheet;
import update.DispatchTask;
import update.Edition;
import update.EditionSheetAction;
import update.Endpoint;
import update.FailureStage;
import update.GuardPermissionTask;
import update.GuardReport;
import update.GuardSheet;
import update.GuardStep;
import update.GuardToggleListener;
import update.InstallConfirmAction;
import update.InstallItem;
import update.InstallMode;
import update.InstallTask;
import update.InstalledPackage;
import update.LicenseSheet;
import update.LinkSettingsSheet;
import update.LinkValidator;
import update.LinkWebView;
import update.MainActionHandler;
import update.NearbyEndpoint;
import update.NsdDiscoverer;
import update.PairingTask;
import update.ReadyApk;
import update.ReleaseApk;
import update.ResultCallback;
import update.ScreenState;
import update.ServiceState;
import update.ServiceType;
import update.SettingsLinkStore;
import update.SetupMode;
import update.SheetAction;
import update.ShowDialogTask;
import update.SwitchMaps;
import update.TextChangeWatcher;
import update.ThemedActivity;
import update.TvSetupController;
import update.TvProfile;
import update.TvRelease;
import update.TvSetupTask;
import update.UpdateTask;
import update.VerifyStatus;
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
    // The top-level part shown: the wizard, the settings-link page (管理) or help.
    public InstallMode section = InstallMode.INSTALL;
    // The TV's settings link, kept encrypted; the store is made on first use.
    public final Lazy linkStore = LazyKt.lazy(() -> new SettingsLinkStore(this));
    public LinkValidator setupLink;
    // Whether setupLink has been read back from the store since start or the last save.
    public boolean linkChecked;
    // The settings page's error text (SettingsWebViewClient); empty while the page is fine.
    public String linkMessage = "";
    public LinkWebView linkWebView;
    // A file request of the settings page, waiting for its result (412).
    public ValueCallback<Uri[]> fileCallback;
    public boolean editing;
    public String linkInput = "";
    // The payment image shown; wechat keeps the one a save in progress writes.
    public boolean wechatSelected = true;
    public boolean wechat = true;
    public boolean saving;
    public boolean busy;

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
        if (savedInstanceState != null) {
            // The page shown and the payment image a pending save (411) writes outlive a rotation.
            section = InstallMode.values()[savedInstanceState.getInt("section")];
            wechatSelected = savedInstanceState.getBoolean("wechatSelected");
            wechat = savedInstanceState.getBoolean("wechat");
        }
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
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("section", section.ordinal());
        outState.putBoolean("wechatSelected", wechatSelected);
        outState.putBoolean("wechat", wechat);
    }

    @Override
    public final void onDestroy() {
        resetConnection();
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
        mode = session.mode;
        LinearLayout actions = verticalLayout();
        Function0 back = null;
        int part = SwitchMaps.$SwitchMap$update$InstallMode[section.ordinal()];
        if (part != 1) {
            // The settings-link page and help sit beside the wizard, which keeps its step.
            shownStep = null;
            if (part == 2) {
                buildManage(body, actions);
            } else {
                buildHelp(body, actions);
            }
            addPartTabs(actions);
            scrollView = buildScrollPage(root, body, actions, null);
            return;
        }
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
            case 8:
                buildDonate(body, actions);
                // Help opens this page; the wizard goes back to its main page.
                back = () -> {
                    section = InstallMode.HELP;
                    goToStep(session.state != null ? WizardStep.DASH : WizardStep.DISCOVER);
                    return Unit.INSTANCE;
                };
                break;
            case 5:
                buildInstall(body, actions);
                back = new MainActionHandler(this, 3);
                break;
            case 6:
            case 7:
                buildOutcome(body, actions, step == WizardStep.RESTORE);
                back = new MainActionHandler(this, 3);
                break;
            case 9:
                buildPermissions(body, actions);
                back = new MainActionHandler(this, 3);
                break;
            case 10:
                buildPermissionResult(body, actions);
                back = new MainActionHandler(this, 3);
                break;
            default:
                // DASH, and the steps that have no page of their own.
                buildDash(body, actions);
                break;
        }
        // Pages with a back arrow are sub-pages; the others show the part tabs.
        if (back == null) {
            addPartTabs(actions);
        }
        scrollView = buildScrollPage(root, body, actions, back);
        if (session.retryCount > 0) {
            scrollView.post(new DispatchTask(scrollView, this, 2));
        }
        FailureStage stage = session.queued;
        if (stage != null && session.progressText == null) {
            session.queued = null;
            // From INSTALL on, the page's status card shows a task's failure instead.
            if (step.compareTo(WizardStep.DASH) <= 0) {
                showFailure(stage);
            }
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
        showDialogDefault(this, "附近的电视", list.size() + " 个连接入口", R.drawable.tv, null,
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
        showDialogDefault(this, "选择连接方式", deviceName(chosen), R.drawable.tv, null,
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
            addWithTopMargin(this, body, buildCard("正在查找附近的电视…", "电视打开无线调试后会显示在这里。", R.drawable.tv, ColorTheme.BLUE, true, null), 0, compactSpacing(), 10);
        } else {
            // At most three rows here; the device sheet lists them all.
            int shown = Math.min(3, found.size());
            LinearLayout[] rows = new LinearLayout[shown];
            for (int i = 0; i < shown; i++) {
                NearbyEndpoint service = found.get(i);
                rows[i] = buildListItem(this, deviceName(service), deviceAddress(service), R.drawable.tv, null, null, service.equals(selected), false, new DeviceAction(this, service, 1), 984);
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
                buildButton("连接", ButtonStyle.PRIMARY, idle && selected != null, null, new DeviceAction(selected, this))), 0, 0, 14);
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
            addWithTopMargin(this, actions, makeLink("连接其他电视", idle, () -> {
                session.disconnect();
                return Unit.INSTANCE;
            }), 0, 6, 10);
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
            editions.add(buildListItem(this, "CyteBex " + identity.edition.label, "版本 " + identity.version, R.drawable.tv, tone, tag, false, true, null, 1760));
        }
        if (editions.isEmpty()) {
            addWithTopMargin(this, body, buildCard("电视上还没有安装 CyteBex", null, R.drawable.info, ColorTheme.NEUTRAL, false, null), 0, compactSpacing(), 10);
        } else {
            addWithTopMargin(this, body, buildCardGroup(editions.toArray(new LinearLayout[0])), 0, compactSpacing(), 10);
        }
        addManagedActions(body, state, idle);
        addStatus(body);
        addWithTopMargin(this, actions, buttonRow(
                buildButton("刷新状态", ButtonStyle.SECONDARY, idle, null, new MainActionHandler(this, 4)),
                buildButton("安装 CyteBex", ButtonStyle.PRIMARY, idle, null, new MainActionHandler(this, 0))), 0, 0, 14);
        addWithTopMargin(this, actions, makeLink("连接其他电视", idle, () -> {
            session.disconnect();
            return Unit.INSTANCE;
        }), 0, 6, 10);
    }

    /** Text typed into the edition sheet (EditionSheetAction's text branch). */
    public String lastInput = "";
    /** session.mode as the last redraw saw it; EditionSheetAction reopens its picker with it. */
    public SetupMode mode = SetupMode.DEFAULT;

    /** EditionSheetAction's text branch: the sheet is built again on the same list. */
    public static void refreshEditionSheet(ArrayList editions, MainActivity activity) {
        activity.showEditionPicker(editions, activity.mode);
    }

    /**
     * The edition sheet (EditionSheetAction kind 0, its rows by kind 2) on a list of ApkIdentity;
     * a row makes its edition the one installed and managed (which sets the mode anew, so current
     * is not kept).
     */
    public final void showEditionPicker(ArrayList editions, SetupMode current) {
        dismissDialog();
        new EditionSheetAction(this, editions, 0).invoke();
    }

    /** INSTALL: the TV's profile, the release or the APK picked on the phone, the edition and what follows. */
    private void buildInstall(LinearLayout body, LinearLayout actions) {
        ScreenState state = session.state;
        TvProfile profile = session.selector;
        TvRelease release = session.deviceInfo;
        // An APK picked on the phone and checked (ProgressTask kind 11) goes instead of the release.
        ReadyApk picked = session.ready ? session.pendingFile : null;
        Edition edition = picked != null ? picked.app.edition : session.edition;
        String version = picked != null ? picked.app.version : release != null ? release.version : null;
        String source = picked != null ? "手机里的安装包" : release != null ? release.source : null;
        boolean idle = session.progressText == null;
        addWithTopMargin(this, body, buildHeader("安装到电视", state != null ? state.model : ""), 0, 0, 14);
        if (profile != null) {
            addWithTopMargin(this, body, buildKeyValueRow("安卓版本", (profile.android != null ? profile.android + " · " : "") + "API " + profile.api), 0, compactSpacing(), 10);
            addWithTopMargin(this, body, buildKeyValueRow("处理器", profile.abis.isEmpty() ? "未报告" : TextUtils.join(", ", profile.abis)), 0, 6, 10);
            addWithTopMargin(this, body, buildKeyValueRow("内存", (profile.memoryMiB != null ? profile.memoryMiB + " MiB" : "未读取到") + (profile.lowRam ? " · 低内存" : "")), 0, 6, 10);
        }
        Pair recommended = session.recommendEdition();
        if (recommended != null) {
            addWithTopMargin(this, body, buildCard("推荐 CyteBex " + ((Edition) recommended.getFirst()).label, (String) recommended.getSecond(), R.drawable.shield, ColorTheme.MINT, false, null), 0, compactSpacing(), 10);
        }
        // The release's editions that this TV's Android runs, as rows of the edition sheet.
        ArrayList choices = new ArrayList();
        for (Edition each : Edition.values()) {
            ReleaseApk apk = release != null && profile != null ? release.packages.get(each) : null;
            if (apk != null && profile.api >= TvProfile.apiLevelFor(each, release)) {
                choices.add(new ApkIdentity(each, release.version, apk.code != null ? apk.code : 0L, TvProfile.apiLevelFor(each, release), new LinkedHashSet()));
            }
        }
        Function0 pick = idle && picked == null && !choices.isEmpty() ? new EditionSheetAction(this, choices, 0) : null;
        addWithTopMargin(this, body, buildCardGroup(buildListItem(this, "CyteBex " + edition.label, version == null ? "尚未取得安装包" : "版本 " + version + " · " + source, R.drawable.tv, ColorTheme.BLUE, null, false, true, pick, 896)), 0, compactSpacing(), 10);
        ArrayList modes = new ArrayList();
        ArrayList<String> labels = new ArrayList<String>();
        for (SetupMode each : SetupMode.values()) {
            // GUARD keeps the TV's own desktop, so it cannot become the default one.
            if (each != SetupMode.DEFAULT || edition.homeComponent() != null) {
                modes.add(each);
                labels.add(each.label);
            }
        }
        addWithTopMargin(this, body, titledRow("安装后", buildOptionList(labels, modes.indexOf(session.mode), idle, new EditionSheetAction(this, modes, 1)), null), 0, compactSpacing(), 10);
        addStatus(body);
        addWithTopMargin(this, actions, buildButton("安装", ButtonStyle.PRIMARY, idle && state != null && version != null, null,
                new InstallConfirmAction(session.mode, this, version, source, picked != null ? picked.app : null, state, edition)), 0, 0, 14);
        if (profile != null) {
            addWithTopMargin(this, actions, makeLink("安装手机里的 APK", idle, () -> {
                pickApk();
                return Unit.INSTANCE;
            }), 0, 6, 10);
        }
    }

    /** The phone's document picker for an APK; its result (413) goes to onApkPicked. */
    private void pickApk() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/vnd.android.package-archive");
        try {
            startActivityForResult(intent, 413);
        } catch (ActivityNotFoundException e) {
            showMessage("无法选择文件", "这台手机没有可用的文件选择器。", ColorTheme.AMBER);
        }
    }

    /** UpdateTask's default branch copies and checks the picked APK against the TV's profile. */
    public final void onApkPicked(Uri uri) {
        if (uri != null && session.selector != null) {
            session.startTask("正在检查安装包", new UpdateTask(session, uri, session.selector, 7));
        }
    }

    /**
     * With the guard chosen (InstallConfirmAction's GUARD mode) the guard sheet asks once for both,
     * and its confirm installs first (GuardPermissionTask); otherwise the install starts.
     */
    public final void startInstall(boolean guard, String version, String source, ApkIdentity identity) {
        if (guard) {
            setGuardEnabled(true, version, source, identity);
        } else {
            startInstall(version);
        }
    }

    /**
     * The guard sheet (GuardSheet): configure (enable) or remove the managed edition's guard items;
     * with preinstall (a version), that version is installed first and then configured.
     */
    public final void setGuardEnabled(boolean enable, String preinstall, String source, ApkIdentity identity) {
        ScreenState state = session.state;
        if (state == null) {
            return;
        }
        Edition edition = identity != null ? identity.edition : session.edition;
        SheetAction confirm = enable
                ? new SheetAction(2, new GuardPermissionTask(preinstall, this, true), preinstall != null ? "安装并配置" : "确认配置")
                : new SheetAction("确认解除", ButtonStyle.DANGER, new GuardPermissionTask(null, this, false));
        showDialogDefault(this, enable ? "配置守护权限？" : "解除守护权限？", state.model + " · " + edition.label, R.drawable.shield,
                enable ? ColorTheme.MINT : ColorTheme.ROSE, Arrays.asList(new SheetAction(4, null, "取消"), confirm),
                new GuardSheet(preinstall, this, edition, source, identity, enable, guardItems(preinstall != null ? identity : managedIdentity(), edition)), 32);
    }

    /** The items the edition's checked APK declares; without one, every item the edition can have. */
    private ArrayList guardItems(ApkIdentity identity, Edition edition) {
        if (identity != null) {
            return new ArrayList(identity.guardItems);
        }
        ArrayList items = new ArrayList();
        for (InstallItem item : InstallItem.values()) {
            if (edition != Edition.LITE || !item.hiddenInLite) {
                items.add(item);
            }
        }
        return items;
    }

    /** The managed edition as the TV has it, when its APK was recognised and checked. */
    private ApkIdentity managedIdentity() {
        InstalledPackage installed = session.state != null ? session.state.installed.get(session.edition.packageName) : null;
        return installed != null ? installed.identity : null;
    }

    /** The APK's identity as rows of a sheet; nothing while the APK is not checked yet. */
    public final void addApkIdentity(LinearLayout layout, ApkIdentity identity) {
        if (identity == null) {
            return;
        }
        addWithTopMargin(this, layout, buildKeyValueRow("版本号", identity.version + " (" + identity.code + ")"), 0, 7, 10);
        addWithTopMargin(this, layout, buildKeyValueRow("最低系统", "API " + identity.minSdk), 0, 7, 10);
        addWithTopMargin(this, layout, buildKeyValueRow("守护项目", identity.guardItems.size() + " 项"), 0, 7, 10);
    }

    /** RestoreConfirmSheet's confirm: the controller restores the factory desktop it recorded (target is what the sheet named). */
    public final void restoreFactoryLauncher(String target) {
        dismissDialog();
        new MainActionHandler(this, 19).invoke();
    }

    /** DASH: the sheets for the managed edition, when the TV has a checked copy of it. */
    private void addManagedActions(LinearLayout body, ScreenState state, boolean idle) {
        if (managedIdentity() == null) {
            return;
        }
        Edition edition = session.edition;
        ArrayList identities = new ArrayList();
        for (InstalledPackage installed : state.installed.values()) {
            if (installed.identity != null) {
                identities.add(installed.identity);
            }
        }
        ArrayList<LinearLayout> rows = new ArrayList<LinearLayout>();
        if (identities.size() > 1) {
            rows.add(buildListItem(this, "管理版别", "CyteBex " + edition.label, R.drawable.tv, ColorTheme.BLUE, null, false, idle, new EditionSheetAction(this, identities, 0), 896));
        }
        String home = edition.homeComponent();
        if (home != null && !home.equals(state.home)) {
            rows.add(buildListItem(this, "设为默认桌面", "CyteBex " + edition.label, R.drawable.home, ColorTheme.MINT, null, false, idle, new ShowDialogTask(this, state, edition, 1), 896));
        }
        // The switch shows a guard that is on; a click on it asks to remove it (GuardToggleListener).
        ServiceState guard = state.guards.get(edition);
        Switch toggle = null;
        if (guard != null && guard != ServiceState.OFF) {
            toggle = new Switch(this);
            toggle.setChecked(true);
            toggle.setEnabled(idle);
            toggle.setOnClickListener(new GuardToggleListener(toggle, this));
        }
        rows.add(buildListItem(this, "守护权限", guard != null ? guard.label : "未配置", R.drawable.shield, ColorTheme.VIOLET, toggle, false, idle, () -> {
            goToStep(WizardStep.PERMISSIONS);
            return Unit.INSTANCE;
        }, 896));
        rows.add(buildListItem(this, "恢复原厂桌面", state.chosenHome(), R.drawable.vibrate, ColorTheme.BLUE, null, false, idle, new TvSetupTask(this, state, edition, state.chosenHome(), 1), 896));
        rows.add(buildListItem(this, "卸载 CyteBex " + edition.label, null, R.drawable.trash, ColorTheme.ROSE, null, false, idle, new ShowDialogTask(this, state, edition, 0), 896));
        addWithTopMargin(this, body, buildCardGroup(rows.toArray(new LinearLayout[0])), 0, compactSpacing(), 10);
    }

    /** RESULT (after an install) and RESTORE (after the factory desktop came back). */
    private void buildOutcome(LinearLayout body, LinearLayout actions, boolean restored) {
        ScreenState state = session.state;
        boolean idle = session.progressText == null;
        addWithTopMargin(this, body, buildHeader(restored ? "已恢复原厂桌面" : "安装结果", state != null ? state.model : ""), 0, 0, 14);
        if (idle && session.lastError != null) {
            // A restore came through when it left a recommendation; an install failed, or needs the TV read again, when loading is set.
            boolean done = restored ? session.recommendation != null : !session.loading;
            addWithTopMargin(this, body, buildCard(session.lastError, null, done ? R.drawable.check : R.drawable.info, done ? ColorTheme.MINT : ColorTheme.AMBER, false, null), 0, compactSpacing(), 10);
        } else {
            addStatus(body);
        }
        // After a restore the edition left is offered for removal, on the TV it was restored on.
        Pair recommendation = session.recommendation;
        Edition unused = recommendation != null ? (Edition) recommendation.getSecond() : null;
        if (restored && unused != null && state != null && Objects.equals(recommendation.getFirst(), state.tvId) && state.installed.containsKey(unused.packageName)) {
            addWithTopMargin(this, body, buildCard("可以卸载 CyteBex " + unused.label, "不再使用这一版时，可从电视上移除。", R.drawable.trash, ColorTheme.NEUTRAL, false, null), 0, compactSpacing(), 10);
            addWithTopMargin(this, actions, buildButton("卸载 CyteBex " + unused.label, ButtonStyle.SECONDARY, idle, null, new ShowDialogTask(this, state, unused, 0)), 0, 0, 14);
        } else if (!restored && managedIdentity() != null) {
            addWithTopMargin(this, actions, buildButton("守护权限", ButtonStyle.SECONDARY, idle, null, () -> {
                goToStep(WizardStep.PERMISSIONS);
                return Unit.INSTANCE;
            }), 0, 0, 14);
        }
        addWithTopMargin(this, actions, buildButton("返回设备页", ButtonStyle.PRIMARY, idle, null, new MainActionHandler(this, 3)), 0, 8, actions.getChildCount() == 0 ? 14 : 10);
    }

    /** PERMISSIONS: the managed edition's guard items, to configure or remove. */
    private void buildPermissions(LinearLayout body, LinearLayout actions) {
        ScreenState state = session.state;
        Edition edition = session.edition;
        ApkIdentity identity = managedIdentity();
        addWithTopMargin(this, body, buildHeader("守护权限", "CyteBex " + edition.label + (state != null ? " · " + state.model : "")), 0, 0, 14);
        if (identity == null) {
            addWithTopMargin(this, body, buildCard("电视上没有已核实的 CyteBex " + edition.label, null, R.drawable.info, ColorTheme.AMBER, false, null), 0, compactSpacing(), 10);
        } else {
            ArrayList items = guardItems(identity, edition);
            LinearLayout[] rows = new LinearLayout[items.size()];
            for (int i = 0; i < rows.length; i++) {
                InstallItem item = (InstallItem) items.get(i);
                rows[i] = buildListItem(this, itemLabel(item), item.hint, iconOf(item), ColorTheme.BLUE, null, false, true, null, 1664);
            }
            addWithTopMargin(this, body, buildCardGroup(rows), 0, compactSpacing(), 10);
        }
        addStatus(body);
        boolean enabled = session.progressText == null && identity != null;
        addWithTopMargin(this, actions, buttonRow(
                buildButton("解除守护", ButtonStyle.SECONDARY, enabled, null, () -> {
                    setGuardEnabled(false, null, null, null);
                    return Unit.INSTANCE;
                }),
                buildButton("配置守护", ButtonStyle.PRIMARY, enabled, null, () -> {
                    setGuardEnabled(true, null, null, null);
                    return Unit.INSTANCE;
                })), 0, 0, 14);
    }

    /** PERMISSION_RESULT: the GuardReport, one row per step, each opening its step sheet (UpdateTask kind 1). */
    private void buildPermissionResult(LinearLayout body, LinearLayout actions) {
        GuardReport report = session.report;
        if (report == null) {
            buildPermissions(body, actions);
            return;
        }
        int pending = report.countPendingSteps();
        addWithTopMargin(this, body, buildHeader(report.enable ? "守护配置结果" : "守护解除结果", report.model + " · CyteBex " + report.edition.label), 0, 0, 14);
        addWithTopMargin(this, body, buildCard(pending == 0 ? "各项均已处理" : pending + " 项待处理", "点一项查看详情。", R.drawable.shield, pending == 0 ? ColorTheme.MINT : ColorTheme.AMBER, false, null), 0, compactSpacing(), 10);
        LinearLayout[] rows = new LinearLayout[report.steps.size()];
        for (int i = 0; i < rows.length; i++) {
            GuardStep step = (GuardStep) report.steps.get(i);
            rows[i] = buildListItem(this, itemLabel(step.item), step.status.label, iconOf(step.item), stepTone(step.status), null, false, true, new UpdateTask(this, report, step, 1), 896);
        }
        addWithTopMargin(this, body, buildCardGroup(rows), 0, compactSpacing(), 10);
        addStatus(body);
        ScreenState state = session.state;
        addWithTopMargin(this, actions, buttonRow(
                buildButton("重新核对", ButtonStyle.SECONDARY, session.progressText == null && state != null, null, () -> {
                    // Reads every item again without changing it.
                    session.startTask("正在重新核对", new ConnectTask(session, state, report.edition, report.enable, false));
                    return Unit.INSTANCE;
                }),
                buildButton("返回设备页", ButtonStyle.PRIMARY, session.progressText == null, null, new MainActionHandler(this, 3))), 0, 0, 14);
    }

    /** A step's tone, by MainActivity's VerifyStatus table: verified, failed, not applicable, else pending. */
    private static ColorTheme stepTone(VerifyStatus status) {
        switch (SwitchMaps.$SwitchMap$update$VerifyStatus[status.ordinal()]) {
            case 1:
                return ColorTheme.MINT;
            case 2:
                return ColorTheme.ROSE;
            case 3:
                return ColorTheme.NEUTRAL;
            default:
                return ColorTheme.AMBER;
        }
    }

    public static String itemLabel(InstallItem item) {
        return item.label;
    }

    public static String labelOf(InstallItem item) {
        return itemLabel(item);
    }

    /** A guard item's icon, by MainActivity's InstallItem table. */
    public static int iconOf(InstallItem item) {
        switch (SwitchMaps.$SwitchMap$update$InstallItem[item.ordinal()]) {
            case 1:
                return R.drawable.guard_notifications;
            case 2:
                return R.drawable.guard_overlay;
            case 3:
                return R.drawable.guard_access;
            case 4:
                return R.drawable.guard_recovery;
            case 5:
                return R.drawable.guard_usage;
            case 6:
                return R.drawable.guard_background;
            default:
                return R.drawable.guard_autostart;
        }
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
            addWithTopMargin(this, body, buildCard(session.progressText, null, R.drawable.info, ColorTheme.BLUE, true, null), 0, compactSpacing(), 10);
        } else if (session.lastError != null) {
            addWithTopMargin(this, body, buildCard(session.lastError, null, R.drawable.info, ColorTheme.AMBER, false, null), 0, compactSpacing(), 10);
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

    /** The three parts, under the page's own buttons. */
    private void addPartTabs(LinearLayout actions) {
        addWithTopMargin(this, actions, buildOptionList(Arrays.asList("安装", "管理", "帮助"), section.ordinal(), true, index -> {
            section = InstallMode.values()[(Integer) index];
            updateUi();
            return Unit.INSTANCE;
        }), 0, 12, 10);
    }

    /** MANAGE: the saved settings link's page, or the form that takes a link copied from the TV. */
    private void buildManage(LinearLayout body, LinearLayout actions) {
        if (!linkChecked) {
            linkChecked = true;
            setupLink = ((SettingsLinkStore) linkStore.getValue()).loadLink();
        }
        LinkValidator link = setupLink;
        if (link == null || editing) {
            addWithTopMargin(this, body, buildHeader("电视设置", "在电视的 CyteBex 中打开「手机扫码设置」，复制显示的链接，粘贴到这里。"), 0, 0, 14);
            EditText field = addField(body, "电视设置链接", linkInput, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, text -> {
                linkInput = (String) text;
                return Unit.INSTANCE;
            });
            addWithTopMargin(this, actions, buttonRow(
                    buildButton("粘贴", ButtonStyle.SECONDARY, true, null, new ClipboardLinkTask(this, field)),
                    buildButton("保存", ButtonStyle.PRIMARY, true, null, new ClipboardLinkTask(field, this))), 0, 0, 14);
            if (link != null) {
                addWithTopMargin(this, actions, makeLink("继续使用已保存的链接", true, () -> {
                    clearSetupState();
                    reloadPreview();
                    return Unit.INSTANCE;
                }), 0, 6, 10);
            }
            return;
        }
        addWithTopMargin(this, body, buildHeader("电视设置", link.base.getRawAuthority()), 0, 0, 14);
        if (!linkMessage.isEmpty()) {
            addWithTopMargin(this, body, buildCard(linkMessage, null, R.drawable.info, ColorTheme.AMBER, false, null), 0, compactSpacing(), 10);
        }
        // The page lives across redraws; a new link gets a new page.
        if (linkWebView == null || linkWebView.link != link) {
            resetConnection();
            linkWebView = openLinkPage(link);
        } else if (linkWebView.getParent() != null) {
            ((ViewGroup) linkWebView.getParent()).removeView(linkWebView);
        }
        addWithTopMargin(this, body, linkWebView, 560, compactSpacing(), 8);
        addWithTopMargin(this, actions, buttonRow(
                buildButton("重新加载", ButtonStyle.SECONDARY, true, null, new MainActionHandler(this, 1)),
                buildButton("链接设置", ButtonStyle.SECONDARY, true, null, new LinkSettingsSheet(this, link, 2))), 0, 0, 14);
    }

    private LinkWebView openLinkPage(LinkValidator link) {
        LinkWebView page = new LinkWebView(this, link, message -> {
            String text = message == null ? "" : (String) message;
            if (!text.equals(linkMessage)) {
                linkMessage = text;
                if (section == InstallMode.MANAGE) {
                    updateUi();
                }
            }
            return Unit.INSTANCE;
        });
        page.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = callback;
                // MainActionHandler's Intent launcher starts the picker under 412 and tells
                // whether any app took it.
                if (!((Boolean) new MainActionHandler(MainActivity.this, 20).invoke(params.createIntent()))) {
                    fileCallback = null;
                    callback.onReceiveValue(null);
                }
                return true;
            }
        });
        page.loadUrl(link.link);
        return page;
    }

    /** Drops the settings page, and answers a file request still waiting on it with none. */
    public final void resetConnection() {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        if (linkWebView != null) {
            if (linkWebView.getParent() != null) {
                ((ViewGroup) linkWebView.getParent()).removeView(linkWebView);
            }
            linkWebView.destroy();
            linkWebView = null;
        }
    }

    /** Leaves link entry. */
    public final void clearSetupState() {
        editing = false;
        linkInput = "";
    }

    /** After the saved link is removed: no page and no page error. */
    public final void resetLinkState() {
        resetConnection();
        linkMessage = "";
    }

    /** Redraws the settings-link page, which makes a new page for a changed link. */
    public final void reloadPreview() {
        updateUi();
    }

    /** Opens uri in the phone's browser; without a browser, hint tells where to go instead. */
    public final void showHint(Uri uri, String hint) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            showMessage("无法打开链接", hint, ColorTheme.AMBER);
        }
    }

    public final void openUri(Uri uri, String hint) {
        showHint(uri, hint);
    }

    /** HELP: install help, the assistant's update, about, credits and the payment images. */
    private void buildHelp(LinearLayout body, LinearLayout actions) {
        addWithTopMargin(this, body, buildHeader("帮助", "安装说明、本助手的更新和说明。"), 0, 0, 14);
        addWithTopMargin(this, body, buildCardGroup(
                buildListItem(this, "安装帮助", "在浏览器中打开 CyteBex 官网的安装说明", R.drawable.tv, null, null, false, false, new MainActionHandler(this, 12), 1016),
                buildListItem(this, "手机助手更新", "检查并安装本助手的新版本", R.drawable.download, null, null, false, false, new ActionRunner(0, this, MainActivity.class, "openAssistantUpdate", "openAssistantUpdate()V", 0, 0, 13), 1016),
                buildListItem(this, "关于本助手", "用途和连接方式", R.drawable.info, null, null, false, false, new ActionRunner(0, this, MainActivity.class, "showAbout", "showAbout()V", 0, 0, 11), 1016),
                buildListItem(this, "开源说明", "本助手使用的开源软件及其许可", R.drawable.check, null, null, false, false, new ActionRunner(0, this, MainActivity.class, "credits", "credits()V", 0, 0, 5), 1016),
                buildListItem(this, "赞赏", "微信或支付宝收款码", R.drawable.apple, null, null, false, false, () -> {
                    section = InstallMode.INSTALL;
                    goToStep(WizardStep.DONATE);
                    return Unit.INSTANCE;
                }, 1016)), 0, compactSpacing(), 10);
    }

    /** About: MainActionHandler 13 writes its three paragraphs. */
    public final void showAbout() {
        showDialogDefault(this, "关于本助手", getString(R.string.app_name), 0, null, Arrays.asList(
                new SheetAction(0, new ActionRunner(0, this, MainActivity.class, "openAssistantUpdate", "openAssistantUpdate()V", 0, 0, 6), "检查更新"),
                new SheetAction(6, null, "知道了")), new MainActionHandler(this, 13), 44);
    }

    /** ActionRunner's label-5 accessor; the reference it stands for is credits() (LicenseSheet names it). */
    public static void startDiscovery(MainActivity activity) {
        activity.credits();
    }

    /** The open-source sheet (TvSetupTask's default kind): one row per library, each opening its licence. */
    public final void credits() {
        ArrayList lines = new ArrayList(Arrays.asList("开源说明", "本助手使用了下列开源软件，感谢它们的作者。",
                "本助手为网络连接、加密和安装包校验使用这些软件。"));
        ArrayList rows = new ArrayList();
        rows.add(Arrays.asList("Kotlin 标准库", "Apache License 2.0"));
        rows.add(Arrays.asList("apksig", "Apache License 2.0"));
        rows.add(Arrays.asList("Bouncy Castle", "MIT License"));
        showDialogDefault(this, "开源说明", getString(R.string.app_name), 0, null, Collections.singletonList(new SheetAction(6, null, "关闭")),
                new TvSetupTask(this, lines, rows, "各软件的版权归其作者所有。", 3), 44);
    }

    /** DONATE: the chosen payment image and its save (MainActionHandler 5 and 6). */
    private void buildDonate(LinearLayout body, LinearLayout actions) {
        addWithTopMargin(this, body, buildHeader("赞赏", "如果本助手帮到了您，欢迎扫码支持。"), 0, 0, 14);
        addWithTopMargin(this, body, buildOptionList(Arrays.asList("微信", "支付宝"), wechatSelected ? 0 : 1, !saving, new MainActionHandler(this, 5)), 0, compactSpacing(), 10);
        ImageView image = new ImageView(this);
        image.setImageResource(wechatSelected ? R.drawable.qr_wechat : R.drawable.qr_alipay);
        image.setContentDescription(wechatSelected ? "微信收款码" : "支付宝收款码");
        addWithTopMargin(this, body, image, 200, compactSpacing(), 8);
        addWithTopMargin(this, actions, buildButton(saving ? "正在保存…" : "保存收款码", ButtonStyle.PRIMARY, !saving && !busy, null, new MainActionHandler(this, 6)), 0, 0, 14);
    }

    /** Writes the WeChat (JPEG) or Alipay (PNG) image to uri; it runs off the UI thread. */
    public final void writeImage(Uri uri, boolean wechat) throws IOException {
        try (InputStream in = getResources().openRawResource(wechat ? R.drawable.qr_wechat : R.drawable.qr_alipay);
             OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("无法写入所选文件");
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** 411: the file chosen for the payment image below API 29; 412: the settings page's file request. */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 413: the APK picked on the phone for the TV (pickApk).
        if (requestCode == 413 && resultCode == RESULT_OK && data != null) {
            onApkPicked(data.getData());
        }
        if (requestCode == 412) {
            ValueCallback<Uri[]> callback = fileCallback;
            fileCallback = null;
            if (callback != null) {
                callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            }
        } else if (requestCode == 411 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            boolean chosen = wechat;
            saving = true;
            updateUi();
            new Thread(() -> {
                Object result = Unit.INSTANCE;
                try {
                    writeImage(uri, chosen);
                } catch (Throwable error) {
                    result = new Result.Failure(error);
                }
                runOnUiThread(new ActivityResultUpdate(this, result, chosen));
            }).start();
        }
    }
}

/*
 * Bundles the callbacks of a TV setup flow in one class: kind picks a branch, and the untyped
 * slots host, text, state and extra hold that branch's inputs, cast on use. The no-argument
 * invoke() runs actions. Kind 1 shows a restore confirmation. Kind 4 connects to the TV, can
 * rediscover a moved port, and posts a kind-7 instance that records the result. Kind 5 asks the TV
 * to open a settings page, and kind 6 applies a loaded profile to the controller. invoke(receiver)
 * streams a file over the ADB sync protocol for kind 0 and builds sheet bodies for the other
 * kinds. Both methods rethrow any throwable unchanged through sneakyThrow.
 */
package update;

import adb.AdbTransport;
import adb.AdbStream;
import adb.AdbOutputStream;
import adb.AdbInputStream;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.LinearLayout;

import app.cytebex.assistant.MainActivity;
import app.cytebex.assistant.R;

import app.security2.SecurityUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import kotlin.Pair;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlin.Result;
import kotlin.NoWhenBranchMatchedException;
import app.security.SecurityKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;

/** Grouped callbacks of the TV setup flow; {@code kind} selects which action or sheet body runs. */
public final class TvSetupTask implements Function1, Function0 {
    /**
     * Each invoke method sends kinds it does not list to its own default branch, so one number can
     * mean different things: 1 is the restore dialog in invoke() but the default sheet body in
     * invoke(receiver).
     */
    public final int kind;
    /**
     * Each branch casts these slots to the types it expects, so an instance built with the wrong
     * kind or argument order fails with ClassCastException when it is invoked.
     */
    public final Object host;
    public final Object state;
    public final Object extra;
    public final Object text;

    /**
     * Stores the second argument in state, the third in extra and the message in text, unlike the
     * all-Object constructor, whose second argument goes to text.
     */
    public TvSetupTask(MainActivity mainActivity, Object value, Serializable serializable, String message, int kind) {
        this.kind = kind;
        this.host = mainActivity;
        this.state = value;
        this.extra = serializable;
        this.text = message;
    }

    public TvSetupTask(Object host, Object text, Object state, Object extra, int kind) {
        this.kind = kind;
        this.host = host;
        this.text = text;
        this.state = state;
        this.extra = extra;
    }

    /**
     * Built only by the kind-4 branch after a successful connection; the default branch of invoke()
     * reads it on the main thread.
     */
    public TvSetupTask(TvSetupController tvSetupController, Ref.ObjectRef endpointRef, ScreenState screenState, ConnectionConfig connectionConfig) {
        this.kind = 7;
        // The slot order differs from the other constructors: controller in text, endpoint holder
        // in state, device state in extra and connection in host, matching the casts in invoke()'s
        // default branch.
        this.text = tvSetupController;
        this.state = endpointRef;
        this.extra = screenState;
        this.host = connectionConfig;
    }

    @Override
    public Object invoke() {
        try {
            switch (this.kind) {
                case 1:
                    MainActivity mainActivity = (MainActivity) this.host;
                    ScreenState screenState = (ScreenState) this.state;
                    Edition edition = (Edition) this.extra;
                    String restoreTarget = (String) this.text;
                    // The subtitle joins the screen model and the edition label. Only the second
                    // of the two actions carries a handler. restoreTarget may be null, and the
                    // body then shows a placeholder instead.
                    ThemedActivity.showDialogDefault(mainActivity, "\u6062\u590d\u539f\u5382\u684c\u9762\uff1f", screenState.model + " \u00b7 " + edition.label, R.drawable.vibrate, null, CollectionsKt.listOf(new SheetAction[]{new SheetAction(4, null, "\u53d6\u6d88"), new SheetAction(2, new MainActionHandler(mainActivity, 19), "\u786e\u8ba4\u6062\u590d")}), new RestoreConfirmSheet(mainActivity, restoreTarget), 40);
                    break;
                case 4:
                    ConnectionMode wireless = ConnectionMode.WIRELESS;
                    TvSetupController tvSetupController = (TvSetupController) this.host;
                    NsdDiscoverer nsdDiscoverer = (NsdDiscoverer) this.text;
                    ConnectionMode mode = (ConnectionMode) this.state;
                    Endpoint previous = (Endpoint) this.extra;
                    // This runs before the old connection is dropped, so if it throws, the
                    // existing connection and profile stay untouched.
                    tvSetupController.requireWifi();
                    // The old session is closed and both fields are cleared before reconnecting,
                    // so nothing can use a stale connection while the new one is being made.
                    ConnectionConfig oldConnection = tvSetupController.connection;
                    if (oldConnection != null) {
                        oldConnection.close();
                    }
                    tvSetupController.connection = null;
                    tvSetupController.profile = null;
                    tvSetupController.postToMain(new SessionTask(tvSetupController, 1));
                    // With a discoverer, the saved mode from preferences replaces the mode
                    // argument. A missing or empty name ("" by default) or an unknown one makes
                    // valueOf throw, and the caught Failure maps to UNKNOWN. For example, a saved
                    // "WIRELESS" gives WIRELESS, and nothing saved gives UNKNOWN.
                    if (nsdDiscoverer != null) {
                        Object savedMode;
                        try {
                            String savedName = tvSetupController.prefs.getString("mode", "");
                            savedMode = ConnectionMode.valueOf(savedName != null ? savedName : "");
                        } catch (Throwable e) {
                            savedMode = new Result.Failure(e);
                        }
                        mode = (ConnectionMode) (savedMode instanceof Result.Failure ? ConnectionMode.UNKNOWN : savedMode);
                    }
                    // Without a discoverer, no search runs and found stays null.
                    Endpoint found = nsdDiscoverer != null ? SecurityUtils.findConnectedService(previous, nsdDiscoverer.services, mode) : null;
                    Ref.ObjectRef endpointRef = new Ref.ObjectRef();
                    // A discovered endpoint replaces previous and forces the first attempt to
                    // WIRELESS. Otherwise the first attempt uses previous with mode. endpointRef
                    // tracks the endpoint actually tried, so that the kind-7 task saves the right
                    // host and port.
                    Endpoint target = previous;
                    if (found != null) {
                        target = found;
                    }
                    endpointRef.element = target;
                    ConnectionMode firstMode = mode;
                    if (found != null) {
                        firstMode = wireless;
                    }
                    ConnectionConfig connection;
                    try {
                        connection = tvSetupController.connect(target, firstMode);
                    } catch (IOException e) {
                        // A retry happens only when all of these hold: a discoverer exists, the
                        // mode (not firstMode) is not LEGACY, the error is not
                        // NonRetryableIOException, and it is a connection timeout. Any other
                        // failure propagates unchanged.
                        if (nsdDiscoverer == null || mode == ConnectionMode.LEGACY || (e instanceof NonRetryableIOException) || !SecurityUtils.isConnectionTimeout(e)) {
                            throw e;
                        }
                        // The saved port stopped answering: look for the TV's new port and retry once.
                        tvSetupController.showProgress("\u6b63\u5728\u67e5\u627e\u7535\u89c6\u7684\u65b0\u8fde\u63a5\u7aef\u53e3");
                        Endpoint failed = (Endpoint) endpointRef.element;
                        P.f_2.e(previous, "previous");
                        P.f_2.e(failed, "failed");
                        // The latch wait below blocks for up to 4.5 seconds, so this path refuses
                        // to run on the main looper.
                        if (P.f_2.a(Looper.myLooper(), Looper.getMainLooper())) {
                            throw new IllegalStateException("Check failed.");
                        }
                        ResultHolder resultHolder = new ResultHolder(previous, failed);
                        // The check is posted to the discoverer's handler and reports back through
                        // resultHolder's latch and result.
                        nsdDiscoverer.handler.post(new ConnectCheckTask(previous, failed, nsdDiscoverer, resultHolder));
                        Object newEndpoint = null;
                        // A wait that times out, or a check that finishes with a null result,
                        // leaves newEndpoint null. Both cases throw WrappedIoException2 around the
                        // first timeout.
                        if (resultHolder.latch.await(4500L, TimeUnit.MILLISECONDS)) {
                            newEndpoint = resultHolder.result;
                        }
                        if (newEndpoint == null) {
                            throw new WrappedIoException2(e);
                        }
                        // The new endpoint is stored before connecting, and the second attempt
                        // always uses WIRELESS whatever the original mode was.
                        endpointRef.element = newEndpoint;
                        tvSetupController.showProgress("\u7b49\u5f85\u7535\u89c6\u6388\u6743\u8fde\u63a5");
                        try {
                            connection = tvSetupController.connect((Endpoint) endpointRef.element, wireless);
                        } catch (IOException retryError) {
                            // A second timeout is wrapped like a failed search. A
                            // NonRetryableIOException or a non-timeout error is rethrown as is.
                            if (!(retryError instanceof NonRetryableIOException) && SecurityUtils.isConnectionTimeout(retryError)) {
                                throw new WrappedIoException2(retryError);
                            }
                            throw retryError;
                        }
                    }
                    // From here this block owns the new connection: if reading state or posting
                    // throws, the connection is closed before the error is rethrown.
                    try {
                        tvSetupController.showProgress("\u5df2\u8fde\u63a5\uff0c\u6b63\u5728\u8bfb\u53d6\u7535\u89c6\u72b6\u6001");
                        HomeGuardManager homeGuardManager = new HomeGuardManager(tvSetupController.context, connection);
                        ScreenState deviceState;
                        try {
                            deviceState = homeGuardManager.readDeviceState();
                        } catch (Exception e) {
                            // Any exception from reading device state is wrapped here, and the
                            // outer catch then closes the connection.
                            throw new WrappedIoException(e);
                        }
                        // The controller's connection and profile are set only after the state
                        // read succeeds. Then the endpoint, state and connection are posted
                        // together in a kind-7 task.
                        tvSetupController.connection = connection;
                        tvSetupController.profile = homeGuardManager;
                        tvSetupController.postToMain(new TvSetupTask(tvSetupController, endpointRef, deviceState, connection));
                    } catch (Throwable error) {
                        connection.close();
                        throw error;
                    }
                    return F.e_2.c;
                case 5:
                    TvSetupController tvSetupController2 = (TvSetupController) this.host;
                    ScreenState screenState2 = (ScreenState) this.text;
                    Edition edition2 = (Edition) this.state;
                    InstallItem installItem = (InstallItem) this.extra;
                    HomeGuardManager homeGuardManager2 = tvSetupController2.profile;
                    // profile is assigned by the kind-4 branch after a successful state read. If
                    // it is null, an IOException is thrown before any command reaches the TV.
                    if (homeGuardManager2 == null) {
                        throw new IOException("\u8bf7\u91cd\u65b0\u8fde\u63a5\u7535\u89c6");
                    }
                    P.f_2.e(screenState2, "before");
                    P.f_2.e(edition2, "e");
                    P.f_2.e(installItem, "item");
                    // The hint is the default message. The app-details fallback keeps it as a tail
                    // after its own prefix.
                    String message = installItem.hint;
                    // The state is re-read and checked against the earlier snapshot and the
                    // edition before anything is opened. The user id comes from the refreshed
                    // state.
                    ScreenState refreshState = homeGuardManager2.refreshState(screenState2);
                    int user = refreshState.user;
                    HomeGuardManager.ensureUnchanged(screenState2, refreshState, edition2);
                    HomeGuardManager.ensureInstalledVersion(refreshState, edition2);
                    openSettings:
                    {
                        String settingsAction;
                        // The item's ordinal maps to a settings intent action. Ordinal 1 leaves
                        // the block at once, keeping only the hint and sending nothing. Ordinal 6
                        // has no action and goes straight to the app-details fallback. An ordinal
                        // above 6 throws NoWhenBranchMatchedException.
                        switch (installItem.ordinal()) {
                            case 0:
                                settingsAction = "android.settings.ACCESSIBILITY_SETTINGS";
                                break;
                            case 1:
                                break openSettings;
                            case 2:
                                settingsAction = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
                                break;
                            case 3:
                                settingsAction = "android.settings.action.MANAGE_OVERLAY_PERMISSION";
                                break;
                            case 4:
                                settingsAction = "android.settings.USAGE_ACCESS_SETTINGS";
                                break;
                            case 5:
                                settingsAction = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS";
                                break;
                            case 6:
                                settingsAction = null;
                                break;
                            default:
                                throw new NoWhenBranchMatchedException();
                        }
                        // The specific page is used only when there is an action and
                        // canStartActivity accepts it for that user. Otherwise am start opens the
                        // app-details page for the edition's package as the same user.
                        if (settingsAction != null && homeGuardManager2.canStartActivity(settingsAction, user)) {
                            message = "\u5df2\u8bf7\u6c42\u5728\u7535\u89c6\u4e0a\u6253\u5f00\u8bbe\u7f6e\u3002\u7528\u9065\u63a7\u5668\u786e\u8ba4\u540e\uff0c\u53ef\u56de\u5230\u624b\u673a\u70b9\u300c\u91cd\u65b0\u6838\u5bf9\u300d\u3002";
                        } else {
                            String execCommand = homeGuardManager2.execCommand("am", "start", "-W", "--user", String.valueOf(user), "-a", "android.settings.APPLICATION_DETAILS_SETTINGS", "-d", "package:".concat(edition2.packageName));
                            // The fallback counts as opened when am returns output that lacks
                            // "unable to resolve", ignoring case. A null result or that text
                            // selects the other prefix, and the hint is appended in both cases.
                            message = (execCommand != null && !StringsKt.contains(execCommand, "unable to resolve", true)
                                    ? "\u5df2\u8bf7\u6c42\u6253\u5f00 CyteBex \u7684\u7535\u89c6\u5e94\u7528\u4fe1\u606f\u3002"
                                    : "\u7535\u89c6\u672a\u63d0\u4f9b\u53ef\u6253\u5f00\u7684\u5165\u53e3\u3002") + message;
                        }
                    }
                    tvSetupController2.postToMain(new StatusUpdate(tvSetupController2, message, 0));
                    break;
                case 6:
                    TvSetupController tvSetupController3 = (TvSetupController) this.host;
                    ScreenState screenState3 = (ScreenState) this.text;
                    TvProfile tvProfile = (TvProfile) this.state;
                    Object result = this.extra;
                    // result is either a TvRelease or a Result.Failure; a failure leaves
                    // deviceInfo null, sets lastError to its message and sets loading to true.
                    tvSetupController3.state = screenState3;
                    tvSetupController3.selector = tvProfile;
                    tvSetupController3.deviceInfo = (TvRelease) (!(result instanceof Result.Failure) ? result : null);
                    // recommendEdition runs after state, selector and deviceInfo are assigned. The
                    // edition changes only when it returns a pair whose first element is non-null.
                    Pair recommendation = tvSetupController3.recommendEdition();
                    Edition edition3 = recommendation != null ? (Edition) recommendation.getFirst() : null;
                    if (edition3 != null) {
                        tvSetupController3.setEdition(edition3);
                    }
                    Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                    tvSetupController3.lastError = failure != null ? failure.getMessage() : null;
                    tvSetupController3.loading = result instanceof Result.Failure;
                    break;
                default:
                    TvSetupController tvSetupController4 = (TvSetupController) this.text;
                    Ref.ObjectRef endpointRef2 = (Ref.ObjectRef) this.state;
                    ScreenState screenState4 = (ScreenState) this.extra;
                    ConnectionConfig connectionConfig3 = (ConnectionConfig) this.host;
                    // The endpoint recorded is the one actually connected, which may be the
                    // rediscovered one rather than the endpoint the connect started from.
                    tvSetupController4.device = (Endpoint) endpointRef2.element;
                    tvSetupController4.state = screenState4;
                    String name = screenState4.model;
                    // The name is saved with its own apply(). Host, port and id are batched in a
                    // second editor that is applied only after the mode is added below.
                    tvSetupController4.prefs.edit().putString("name", name).apply();
                    SharedPreferences.Editor editor = tvSetupController4.prefs.edit().putString("host", ((Endpoint) endpointRef2.element).host).putInt("port", ((Endpoint) endpointRef2.element).port).putString("id", screenState4.tvId);
                    TransportRef transportRef = connectionConfig3.transportRef;
                    AdbTransport transport;
                    // The transport is read under its lock. A null transport counts as not using
                    // TLS.
                    synchronized (transportRef.lock) {
                        transport = transportRef.current;
                    }
                    // WIRELESS is saved only for a TLS transport, and LEGACY otherwise. Kind 4
                    // reads this back as the saved mode, and LEGACY then rules out the port-search
                    // retry.
                    editor.putString("mode", (transport != null && transport.tls ? ConnectionMode.WIRELESS : ConnectionMode.LEGACY).name()).apply();
                    // The edition comes from the first installed package whose identity resolves
                    // to one, in the map's iteration order. For example, packages [unresolved,
                    // GUARD, STANDARD] give GUARD. If none resolve, STANDARD is used.
                    Iterable values = screenState4.installed.values();
                    ArrayList arrayList = new ArrayList();
                    Iterator it = values.iterator();
                    while (it.hasNext()) {
                        ApkIdentity apkIdentity = ((InstalledPackage) it.next()).identity;
                        Edition edition4 = apkIdentity != null ? apkIdentity.edition : null;
                        if (edition4 != null) {
                            arrayList.add(edition4);
                        }
                    }
                    Object first = arrayList.isEmpty() ? null : arrayList.get(0);
                    Edition edition5 = (Edition) first;
                    if (edition5 == null) {
                        edition5 = Edition.STANDARD;
                    }
                    tvSetupController4.edition = edition5;
                    // Only GUARD selects SetupMode.GUARD, and every other edition gets DEFAULT.
                    // The wizard then moves to WizardStep.DASH with any earlier error cleared.
                    tvSetupController4.mode = edition5 == Edition.GUARD ? SetupMode.GUARD : SetupMode.DEFAULT;
                    tvSetupController4.currentScreen = WizardStep.DASH;
                    tvSetupController4.lastError = null;
                    break;
            }
            return F.e_2.c;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object invoke(Object receiver) {
        try {
            switch (this.kind) {
                case 0:
                    ConnectionConfig connectionConfig = (ConnectionConfig) this.host;
                    String remotePath = (String) this.text;
                    File file = (File) this.state;
                    ProgressTask progress = (ProgressTask) this.extra;
                    AdbStream stream = (AdbStream) receiver;
                    P.f_2.e(stream, "s");
                    TransportRef transportRef = connectionConfig.transportRef;
                    AdbTransport transport;
                    synchronized (transportRef.lock) {
                        transport = transportRef.current;
                    }
                    // The buffer size starts from the current transport's maxPayload, or 4096
                    // without a transport, and is passed through coerceInRange with the bounds
                    // 4096 and 65536.
                    int bufferSize = SecurityKt.coerceInRange(transport != null ? transport.maxPayload : 4096, 4096, 65536);
                    BufferedOutputStream output = new BufferedOutputStream(new AdbOutputStream(stream), bufferSize);
                    // The SEND payload is the remote path and a mode number joined by a comma,
                    // encoded as UTF-8. The header carries that byte length.
                    byte[] bytes = remotePath.concat(",33188").getBytes(kotlin.text.Charsets.UTF_8);
                    P.f_2.d(bytes, "getBytes(...)");
                    ConnectionConfig.writeSyncHeader(output, "SEND", bytes.length);
                    output.write(bytes);
                    output.flush();
                    // Chunks are 8 bytes smaller than the output buffer, leaving room for each
                    // chunk's header.
                    byte[] buffer = new byte[bufferSize - 8];
                    FileInputStream fileInputStream = new FileInputStream(file);
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 8192);
                    long sent = 0L;
                    int lastStep = -1;
                    try {
                        while (true) {
                            int read = bufferedInputStream.read(buffer);
                            // An empty file ends the loop on the first read, so the division by
                            // its length never runs.
                            if (read < 0) {
                                break;
                            }
                            ConnectionConfig.writeSyncHeader(output, "DATA", read);
                            output.write(buffer, 0, read);
                            sent += read;
                            int percent = (int) ((100 * sent) / file.length());
                            // Progress is reported only when the percentage enters a new 5-point
                            // step. For example, with a 1000-byte file read 20 bytes at a time, 2%
                            // reports step 0, 4% is skipped as still step 0, and 6% reports step
                            // 1.
                            if (percent / 5 != lastStep) {
                                progress.invoke(percent);
                                lastStep = percent / 5;
                            }
                        }
                    } catch (Throwable error) {
                        try {
                            throw error;
                        } catch (Throwable rethrown) {
                            // On failure, closeAndSuppress is given the input and the original
                            // error, and that error is then rethrown.
                            SecurityKt.closeAndSuppress(bufferedInputStream, error);
                            throw rethrown;
                        }
                    }
                    bufferedInputStream.close();
                    // The DONE header field holds the current time in whole seconds rather than a
                    // length.
                    ConnectionConfig.writeSyncHeader(output, "DONE", (int) (System.currentTimeMillis() / 1000));
                    output.flush();
                    AdbInputStream replyInput = new AdbInputStream();
                    replyInput.stream = stream;
                    // The reply is read from the same stream, and any id other than OKAY fails the
                    // upload with IOException.
                    if (!P.f_2.a(ConnectionConfig.readSyncReply(new DataInputStream(replyInput)).id, "OKAY")) {
                        throw new IOException("\u7535\u89c6\u672a\u786e\u8ba4\u63a5\u6536\u5b89\u88c5\u5305");
                    }
                    break;
                case 2:
                    MainActivity mainActivity = (MainActivity) this.host;
                    String message = (String) this.text;
                    FailureStage failureStage = (FailureStage) this.state;
                    Endpoint endpoint = (Endpoint) this.extra;
                    LinearLayout linearLayout = (LinearLayout) receiver;
                    P.f_2.e(linearLayout, "$this$sheet");
                    ThemedActivity.addWithTopMargin(mainActivity, linearLayout, ThemedActivity.makeTextViewDefault(mainActivity, message, 13.5f, mainActivity.C_SUBTEXT, 8), 0, 0, 14);
                    ThemedActivity.addWithTopMargin(mainActivity, linearLayout, mainActivity.buildButton("\u56de\u5230\u9644\u8fd1\u8bbe\u5907", ButtonStyle.SECONDARY, true, null, new MainActionHandler(mainActivity, 17)), 0, 8, 10);
                    // The pairing-code button is left out only at the PAIRING and INSPECTION
                    // stages. Every other stage, including null, shows it for the failed endpoint.
                    if (failureStage != FailureStage.PAIRING && failureStage != FailureStage.INSPECTION) {
                        ThemedActivity.addWithTopMargin(mainActivity, linearLayout, mainActivity.buildButton("\u7535\u89c6\u663e\u793a\u4e86\u516d\u4f4d\u914d\u5bf9\u7801", ButtonStyle.SECONDARY, true, null, new OpenPairingTask(mainActivity, endpoint, 2)), 0, 8, 10);
                    }
                    break;
                default:
                    ColorTheme colorTheme = ColorTheme.NEUTRAL;
                    MainActivity mainActivity2 = (MainActivity) this.host;
                    ArrayList lines = (ArrayList) this.state;
                    ArrayList rows = (ArrayList) this.extra;
                    String closingNote = (String) this.text;
                    LinearLayout linearLayout2 = (LinearLayout) receiver;
                    P.f_2.e(linearLayout2, "$this$sheet");
                    // The body starts with the second line, or empty text when there are fewer
                    // than two lines.
                    String second = (String) (lines.size() > 1 ? lines.get(1) : null);
                    ThemedActivity.addWithTopMargin(mainActivity2, linearLayout2, mainActivity2.toneTextView(second == null ? "" : second, colorTheme), 0, 0, 14);
                    ArrayList rowViews = new ArrayList(CollectionsKt.collectionSizeOrDefault(rows, 10));
                    Iterator it = rows.iterator();
                    while (it.hasNext()) {
                        List row = (List) it.next();
                        // Each row must hold at least two strings, used as title and subtitle. Its
                        // handler is a kind-1 LicenseSheet holding the whole row.
                        rowViews.add(ThemedActivity.buildListItem(mainActivity2, (String) row.get(0), (String) row.get(1), null, null, null, false, false, new LicenseSheet(mainActivity2, row, 1), 892));
                    }
                    ThemedActivity.addWithTopMargin(mainActivity2, linearLayout2, mainActivity2.buildCardGroup((LinearLayout[]) rowViews.toArray(new LinearLayout[0])), 0, 8, 10);
                    Iterator it2 = lines.iterator();
                    Object match;
                    while (true) {
                        if (!it2.hasNext()) {
                            match = null;
                            break;
                        }
                        match = it2.next();
                        // Only the first line with this prefix is added. If no line matches,
                        // nothing is added here.
                        if (StringsKt.startsWith((String) match, "本助手为网络", false)) {
                            break;
                        }
                    }
                    String networkNote = (String) match;
                    if (networkNote != null) {
                        ThemedActivity.addWithTopMargin(mainActivity2, linearLayout2, mainActivity2.toneTextView(networkNote, colorTheme), 0, 6, 10);
                    }
                    // The closing note and footer are always appended last.
                    ThemedActivity.addWithTopMargin(mainActivity2, linearLayout2, mainActivity2.toneTextView(closingNote, colorTheme), 0, 8, 10);
                    ThemedActivity.addWithTopMargin(mainActivity2, linearLayout2, mainActivity2.buildFooter(true), 0, 8, 10);
                    break;
            }
            return F.e_2.c;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Lets checked exceptions pass through the untyped callback methods.
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws X {
        // The cast to X is unchecked, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw.
        throw (X) thrown;
    }
}

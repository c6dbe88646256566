/*
 * Handles input for the TV connection form, covering both pairing with a six-digit code and
 * connecting by host and port. The no-argument invoke resolves an address from MainActivity fields
 * and validates it. It then either starts a pairing task on the controller or calls connectTo. Any
 * IllegalArgumentException becomes an amber message whose title depends on the mode.
 */
package update;

import android.widget.LinearLayout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import app.cytebex.assistant.AssistantUpdateActivity;
import app.cytebex.assistant.MainActivity;
import kotlin.text.Regex;
import app.security.SecurityKt;

import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

/**
 * One class serves several roles, chosen by kind. invoke() pairs or connects using MainActivity
 * fields and expects host to be a MainActivity. invoke(text) with kind 0 stores edited port text. Other
 * kinds add a hint to a sheet of AssistantUpdateActivity.
 */
public final class PairingTask implements Function1, Function0 {
    /**
     * Kind 0 marks the port-edit callback. The AssistantUpdateActivity constructor sets 2, and
     * every non-zero kind takes the sheet-hint branch.
     */
    public final int kind;
    public final ThemedActivity host;
    /**
     * This flag chooses between the pairing and connect flows, between the pairPort and port
     * fields, and between the two hint texts.
     */
    public final boolean codeMode;

    public PairingTask(AssistantUpdateActivity host, boolean codeMode) {
        this.kind = 2;
        this.host = host;
        this.codeMode = codeMode;
    }

    @Override
    public Object invoke() {
        MainActivity activity = (MainActivity) this.host;
        boolean codeMode = this.codeMode;
        done:
        {
            Throwable error;
            failed:
            {
                Endpoint resolved;
                try {
                    int matchesHost;
                    // In connect mode, matchesHost records whether the saved host equals the host
                    // extracted from the typed text.
                    if (!codeMode) {
                        String savedHost = activity.savedHost;
                        Regex hostPortPattern = Endpoint.HOST_PORT_PATTERN;
                        if (Intrinsics.areEqual(savedHost, SecurityKt.extractHost(activity.host))) {
                            matchesHost = 1;
                        } else {
                            matchesHost = 0;
                        }
                    } else {
                        matchesHost = 0;
                    }
                    Regex hostPortPattern = Endpoint.HOST_PORT_PATTERN;
                    String host = activity.host;
                    String portText = codeMode ? activity.pairPort : activity.port;
                    Integer defaultPort = 5555;
                    // Default port 5555 is offered only in connect mode when the host differs from
                    // the saved one. Pairing mode, or a saved host, passes null, so the port text
                    // alone must supply the port.
                    resolved = SecurityKt.parseAddressWithDefaultPort(host, portText, codeMode || matchesHost != 0 ? null : defaultPort);
                } catch (IllegalArgumentException e) {
                    error = e;
                    break failed;
                }
                String resolvedHost = resolved.host;
                try {
                    if (codeMode) {
                        String pairCode = activity.pairCode;
                        // The code must be exactly six ASCII digits. Anything else, including
                        // empty text, throws and is caught below.
                        Pattern pattern = Pattern.compile("[0-9]{6}");
                        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                        Intrinsics.checkNotNullParameter(pairCode, "input");
                        if (!pattern.matcher(pairCode).matches()) {
                            throw new IllegalArgumentException("请输入电视当前的六位配对码");
                        }
                        // Old pairing state is cleared before the resolved host and port are
                        // written back, so the form holds the resolved values.
                        activity.clearPairing();
                        activity.host = resolvedHost;
                        activity.pairPort = String.valueOf(resolved.port);
                        TvSetupController session = activity.session;
                        // A session that was never initialised throws here instead of silently
                        // skipping the pairing.
                        if (session == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("session");
                            throw null;
                        }
                        String code = activity.pairCode;
                        Intrinsics.checkNotNullParameter(code, "code");
                        // Pairing runs as an UpdateTask of kind 4, started through the controller
                        // under a waiting label.
                        session.startTask("等待电视完成配对", new UpdateTask(session, resolved, code, 4));
                        break done;
                    }
                    // A host equal to the saved host connects as WIRELESS, and any other host as
                    // UNKNOWN.
                    MainActivity.connectTo(activity, resolved, resolvedHost.equals(activity.savedHost) ? ConnectionMode.WIRELESS : ConnectionMode.UNKNOWN, 2);
                    break done;
                } catch (IllegalArgumentException e) {
                    error = e;
                }
            }
            // Both catch paths land here. A null exception message is shown as an empty string.
            String title = codeMode ? "核对配对信息" : "核对电视地址";
            String message = error.getMessage();
            activity.showMessage(title, message == null ? "" : message, ColorTheme.AMBER);
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object o) {
        int kind = this.kind;
        boolean codeMode = this.codeMode;
        ThemedActivity host = this.host;
        switch (kind) {
            case 0: {
                // Kind 0 writes the edited text into pairPort in code mode, and into port
                // otherwise.
                MainActivity activity = (MainActivity) host;
                String value = (String) o;
                Intrinsics.checkNotNullParameter(value, "it");
                if (codeMode) {
                    activity.pairPort = value;
                } else {
                    activity.port = value;
                }
                return Unit.INSTANCE;
            }
            default: {
                // This branch assumes the host is an AssistantUpdateActivity and appends one
                // subtext hint to the sheet layout. In code mode the hint is about allowing the
                // install source; otherwise it says the package was verified.
                ThemedActivity activity = (AssistantUpdateActivity) host;
                LinearLayout layout = (LinearLayout) o;
                Intrinsics.checkNotNullParameter(layout, "$this$sheet");
                ThemedActivity.addWithTopMargin(activity, layout, ThemedActivity.makeTextViewDefault(activity, codeMode ? "请在手机系统页开启「允许来自此来源」，返回后在安卓安装界面确认更新。" : "已核对安装包的版本与签名。请在手机系统的安装界面确认更新。", 13.5f, activity.C_SUBTEXT, 8), 0, 0, 14);
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Used for MainActivity callbacks. Kind 0 gives the port-edit callback, and the no-argument
     * invoke ignores kind.
     */
    public PairingTask(boolean codeMode, MainActivity activity, int kind) {
        this.kind = kind;
        this.codeMode = codeMode;
        this.host = activity;
    }
}

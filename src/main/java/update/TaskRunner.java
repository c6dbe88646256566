/*
 * Runs setup work as a Runnable, with the constructor's argument order choosing the mode. In mode
 * 0, the action runs only if the controller is not cancelled, and the controller's task callback
 * runs afterwards. In mode 1, the action runs; any Exception is turned into a FailureStage and a
 * user-facing message, and these are posted to the main thread as an ActionTask. In both outcomes,
 * mode 1 then posts a SessionTask in the finally block.
 */
package update;

import app.io.ResultMapper;
import app.security2.SecurityUtils;

import kotlin.jvm.functions.Function0;
import pairing.PairingException;
import sequences.SequenceSource;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.util.Iterator;
import kotlin.text.StringsKt;

public final class TaskRunner implements Runnable {
    // 0: run the action unless the setup was cancelled; otherwise run it and report any failure
    public final int mode;
    public final Function0 action;
    public final TvSetupController state;

    /**
     * Passing the action first selects mode 1, the reporting path.
     */
    public TaskRunner(Function0 action, TvSetupController tvSetupController) {
        this.mode = 1;
        this.action = action;
        this.state = tvSetupController;
    }

    public TaskRunner(TvSetupController tvSetupController, Function0 action) {
        this.mode = 0;
        this.state = tvSetupController;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                TvSetupController tvSetupController = this.state;
                // Cancellation is checked once before the work starts; setting it later does not
                // stop an action that is already running.
                if (!tvSetupController.cancelled.get()) {
                    this.action.invoke();
                    // task is read after the action runs, so the action can set or replace it
                    // before it is called.
                    Function0 actionRunner = tvSetupController.task;
                    if (actionRunner != null) {
                        actionRunner.invoke();
                    }
                }
                return;
            }
            default: {
                Function0 action = this.action;
                TvSetupController tvSetupController = this.state;
                try {
                    action.invoke();
                } catch (Exception e) {
                    // A null message becomes empty so that the later blank checks, substring
                    // searches and truncation have a string to work on.
                    String string = e.getMessage();
                    if (string == null) {
                        string = "";
                    }
                    // Types are tested in this order, and any exception not named here is reported
                    // as CONNECTION.
                    FailureStage stage = e instanceof NonRetryableIOException ? FailureStage.AUTHORIZATION : e instanceof PairingException ? FailureStage.PAIRING : e instanceof WrappedIoException ? FailureStage.INSPECTION : FailureStage.CONNECTION;
                    String effectiveMessage;
                    // On the INSTALL step, a non-blank raw message wins over every type-specific
                    // text, cut to 220 characters; a 300-character message shows only its first
                    // 220.
                    if (tvSetupController.currentScreen == WizardStep.INSTALL && !StringsKt.isBlank(string)) {
                        effectiveMessage = StringsKt.take(string, 220);
                    } else if (e instanceof NonRetryableIOException) {
                        effectiveMessage = "电视还未授权 CyteBex 手机助手。请用遥控器在电视的调试授权框中选「允许」，也可勾选「始终允许」。若没出现提示，请在电视开发者选项里重新打开网络调试，再试一次。";
                    } else if (e instanceof PairingException) {
                        effectiveMessage = "电视的无线调试需要配对。请在电视打开「使用配对码配对设备」，在助手中选择「使用六位配对码」。配对后使用无线调试首页上的连接端口。";
                    } else if (e instanceof WrappedIoException2) {
                        effectiveMessage = "电视的无线调试端口可能已变化。请从发现列表重新选择电视，或在电视无线调试首页核对当前连接端口后手动输入。";
                    } else if (e instanceof WrappedIoException) {
                        Throwable cause = e.getCause();
                        String causeMessage = cause != null ? cause.getMessage() : null;
                        // The fixed prefix is followed by at most 130 characters of the cause's
                        // message, or nothing if there is no cause or message.
                        effectiveMessage = "ADB 已连接，读取电视状态失败。".concat(StringsKt.take(causeMessage != null ? causeMessage : "", 130));
                    } else if (e instanceof WrappedIOException) {
                        effectiveMessage = "配对未完成。请保持电视配对码弹窗打开，核对弹窗上的配对端口和当前六位码后再试。";
                    } else {
                        // Walk the cause chain looking for an unreachable host
                        Iterator causes = SequenceSource.from(e, new ResultMapper(18)).iterator();
                        boolean unreachable = false;
                        while (causes.hasNext()) {
                            if (causes.next() instanceof NoRouteToHostException) {
                                unreachable = true;
                                break;
                            }
                        }
                        if (unreachable) {
                            effectiveMessage = "手机无法到达电视。请确认两台设备在同一家庭网络，并检查访客网络、路由器设备隔离或 VPN 设置。";
                        } else if (SecurityUtils.isConnectionTimeout(e) || StringsKt.contains(string, "ECONNREFUSED", true)) {
                            effectiveMessage = "连接未建立。请核对电视当前连接端口和调试开关。若电视显示六位码，请先配对。";
                        } else if (e instanceof IOException && StringsKt.contains(string, "connect", true)) {
                            effectiveMessage = "电视连接已中断，请检查电视授权或重新连接。";
                        } else {
                            // The last fallback shows the raw message up to 190 characters and
                            // uses a generic request-failed text when that is blank.
                            effectiveMessage = StringsKt.take(string, 190);
                            if (StringsKt.isBlank(effectiveMessage)) {
                                effectiveMessage = "电视没有完成请求，请检查授权并重新连接。";
                            }
                        }
                    }
                    // hint ends true only when a profile exists and the connection is null or not
                    // connected. It is false when there is no profile, or when the connection is
                    // live.
                    boolean hint = true;
                    if (tvSetupController.profile != null) {
                        ConnectionConfig session = tvSetupController.connection;
                        if (session != null && session.isConnected()) {
                            hint = false;
                        }
                    } else {
                        hint = false;
                    }
                    // The error is handed to the main thread rather than applied here on the
                    // worker thread.
                    tvSetupController.postToMain(new ActionTask(hint, tvSetupController, effectiveMessage, stage));
                } finally {
                    // This runs after success as well as failure, and even when a non-Exception
                    // Throwable escapes the catch.
                    tvSetupController.postToMain(new SessionTask(tvSetupController, 0));
                }
                return;
            }
        }
    }
}

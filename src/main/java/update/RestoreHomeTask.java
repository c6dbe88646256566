/*
 * Carries out one desktop action on the connected TV through shell commands and secure settings:
 * restoring the stock launcher, uninstalling the selected edition, or setting it as home through
 * setAsHome. The restore and uninstall branches first reread the device and require it to match
 * the confirmed snapshot and the installed version. They then verify each change through settings
 * reads and foreground checks, and turn any mismatch into an exception carrying a user-facing
 * message. The surviving message is paired with a final readDeviceState and handed to
 * ApplyRestoreResult.
 */
package update;

import kotlin.jvm.functions.Function0;
import app.cytebex.assistant.MainActivity;
import app.io.ResultMapper;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;
import app.security.AppOpsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

/**
 * Runs off the main thread for the action picked by mode.mode. It always rereads device state
 * afterwards and posts the outcome to the main thread, unless an earlier step throws.
 */
public final class RestoreHomeTask implements Function0 {
    public final TvSetupController session;
    /**
     * Only the mode field is read, to pick the branch.
     */
    public final ResultMapper mode;
    public final ScreenState before;
    public final Edition current;
    /**
     * The action is passed through unchanged to ApplyRestoreResult, which compares it with the
     * restore action text.
     */
    public final String action;

    public RestoreHomeTask(TvSetupController session, ResultMapper mode, ScreenState before, Edition current, String action) {
        this.session = session;
        this.mode = mode;
        this.before = before;
        this.current = current;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        try {
            Unit result = Unit.INSTANCE;
            TvSetupController session = this.session;
            HomeGuardManager guard = session.profile;
            // Without a connected profile, no branch runs and the reconnect IOException escapes.
            if (guard == null) {
                throw new IOException("请重新连接电视");
            }
            int kind = mode.mode;
            ScreenState before = this.before;
            Edition current = this.current;
            String message;
            // 8: restore the stock launcher; 9: uninstall the selected edition
            switch (kind) {
                case 8: {
                    Intrinsics.checkNotNullParameter(guard, "device");
                    Intrinsics.checkNotNullParameter(before, "before");
                    Intrinsics.checkNotNullParameter(current, "current");
                    ConnectionConfig shell = guard.shell;
                    String packageName = current.packageName;
                    // State is read fresh before any change, and the two ensure calls compare it
                    // with the snapshot the user confirmed.
                    ScreenState refreshed = guard.refreshState(before);
                    int userId = refreshed.user;
                    HomeGuardManager.ensureUnchanged(before, refreshed, current);
                    HomeGuardManager.ensureInstalledVersion(refreshed, current);
                    String chosen = refreshed.chosenHome();
                    // The restore proceeds only when the chosen home is unchanged since the
                    // snapshot. Otherwise the user is told to pick the stock launcher by hand.
                    if (chosen != null && chosen.equals(before.chosenHome())) {
                        String services = guard.getSecureSetting("enabled_accessibility_services", userId);
                        // Null means the setting could not be read, so the task stops instead of
                        // treating it as an empty list.
                        if (services == null) {
                            throw new IOException("无法读取无障碍状态，已保留 CyteBex");
                        }
                        EnumEntries registry = Edition.all;
                        // Other editions are collected by package name, so the selected edition's
                        // own guard does not trip the check below.
                        ArrayList others = new ArrayList();
                        registry.getClass();
                        Iterator it = registry.iterator();
                        while (it.hasNext()) {
                            Object o = it.next();
                            if (!((Edition) o).packageName.equals(packageName)) {
                                others.add(o);
                            }
                        }
                        if (!others.isEmpty()) {
                            int size = others.size();
                            int index = 0;
                            while (index < size) {
                                Object o = others.get(index);
                                index++;
                                Edition other = (Edition) o;
                                Regex componentPattern = ComponentUtil.COMPONENT_PATTERN;
                                // If any other edition has its accessibility component enabled,
                                // the task aborts before the home activity is changed.
                                if (ComponentUtil.containsTarget(services, other.component())) {
                                    throw new IllegalStateException("另一个 CyteBex 版别也开启了守护，请先在电视中关闭另一个守护");
                                }
                            }
                        }
                        String[] setHomeCommand = new String[6];
                        setHomeCommand[0] = "cmd";
                        setHomeCommand[1] = "package";
                        setHomeCommand[2] = "set-home-activity";
                        setHomeCommand[3] = "--user";
                        setHomeCommand[4] = String.valueOf(userId);
                        // The chosen component is also the target for the verification and the
                        // foreground wait below.
                        String component = setHomeCommand[5] = chosen;
                        shell.exec(setHomeCommand);
                        String roleHolder;
                        // The home role holder is queried only from API 29. Below that it stays
                        // null and the role check passes.
                        if (refreshed.api >= 29) {
                            roleHolder = guard.getHomeRoleHolder(userId);
                        } else {
                            roleHolder = null;
                        }
                        // Success requires the first resolved home to be the component just set.
                        // If a role holder exists, it must also equal that component's package,
                        // the text before the slash.
                        if (Intrinsics.areEqual(CollectionsKt.firstOrNull(guard.queryHomeActivities(userId, true)), component)
                                && (roleHolder == null || roleHolder.equals(StringsKt.substringBefore(component, '/', component)))) {
                            // LITE skips the broadcast that turns off automatic recovery. Any
                            // other edition must accept the broadcast or the task fails.
                            if (current != Edition.LITE) {
                                shell.exec("am", "broadcast", "--user", String.valueOf(userId), "-n", packageName.concat("/app.orchard.tv.guard.ConfigReceiver"), "--ez", "halo_guard_recovery", "false")
                                        .throwIfError("无法向 CyteBex 发送关闭自动恢复的请求");
                            }
                            Regex componentPattern = ComponentUtil.COMPONENT_PATTERN;
                            // The services list is reread just before being rewritten through
                            // reorderTarget with false, so the rewrite starts from the current
                            // value.
                            if (ComponentUtil.containsTarget(services, current.component())) {
                                String remaining = guard.getSecureSetting("enabled_accessibility_services", userId);
                                if (remaining == null) {
                                    throw new IOException("无法核对守护开关");
                                }
                                shell.exec("settings", "--user", String.valueOf(userId), "put", "secure", "enabled_accessibility_services", ComponentUtil.reorderTarget(remaining, false, current.component()))
                                        .throwIfError("请在电视上手动关闭 CyteBex 桌面守护");
                            }
                            // A further read confirms the component is gone. A null read also
                            // aborts.
                            String remaining = guard.getSecureSetting("enabled_accessibility_services", userId);
                            if (remaining == null || ComponentUtil.containsTarget(remaining, current.component())) {
                                throw new IllegalStateException("请在电视上关闭 CyteBex 的守护，随后重试");
                            }
                            // The force-stop runs only once the guard is confirmed off.
                            shell.exec("am", "force-stop", "--user", String.valueOf(userId), packageName)
                                    .throwIfError("未能停止所选 CyteBex");
                            // This starts the home intent with -W, so the shell call waits for the
                            // launch. It uses the action and category held by the manager.
                            String[] startHomeCommand = new String[9];
                            startHomeCommand[0] = "am";
                            startHomeCommand[1] = "start";
                            startHomeCommand[2] = "-W";
                            startHomeCommand[3] = "--user";
                            startHomeCommand[4] = String.valueOf(userId);
                            startHomeCommand[5] = "-a";
                            String mainAction = guard.mainAction;
                            String homeCategory = guard.homeCategory;
                            startHomeCommand[6] = mainAction;
                            startHomeCommand[7] = "-c";
                            startHomeCommand[8] = homeCategory;
                            shell.exec(startHomeCommand).throwIfError("请在电视上返回原厂桌面");
                            // The task fails unless the chosen component reaches the foreground.
                            // The success text names the edition that was kept.
                            if (!guard.waitForForeground(component, userId)) {
                                throw new IllegalStateException("尚未核实原厂桌面已显示，已保留 CyteBex。请按 Home，再刷新重试");
                            }
                            message = "原厂桌面已恢复并在前台，已保留 ".concat(current.label);
                        } else {
                            // The return value is ignored here, so the message is the same whether
                            // or not the settings page can start.
                            guard.canStartActivity("android.settings.HOME_SETTINGS", userId);
                            message = "系统尚未选回原厂桌面，请在电视上手动选择后重试，CyteBex 已保留";
                        }
                    } else {
                        // The message depends on whether the home settings activity can be started
                        // for that user.
                        message = guard.canStartActivity("android.settings.HOME_SETTINGS", userId)
                                ? "请先在电视的默认桌面列表选择原厂桌面，再刷新并重试恢复"
                                : "无法确认原厂桌面，请在电视上先选回原厂桌面，CyteBex 已保留";
                    }
                }
                break;
                case 9: {
                    Intrinsics.checkNotNullParameter(guard, "device");
                    Intrinsics.checkNotNullParameter(before, "before");
                    Intrinsics.checkNotNullParameter(current, "current");
                    String packageName = current.packageName;
                    ScreenState refreshed = guard.refreshState(before);
                    int userId = refreshed.user;
                    HomeGuardManager.ensureUnchanged(before, refreshed, current);
                    HomeGuardManager.ensureInstalledVersion(refreshed, current);
                    String chosen = refreshed.chosenHome();
                    // Uninstalling requires several conditions. The chosen home must be unchanged
                    // and listed among the stock launchers, and the role holder must be null or
                    // match its package. The chosen home must also be in the foreground. Failing
                    // any of these reaches the last throw of this case.
                    if (chosen != null && chosen.equals(before.chosenHome()) && refreshed.stock.contains(chosen)) {
                        String role = refreshed.role;
                        if ((role == null || role.equals(StringsKt.substringBefore(chosen, '/', chosen))) && guard.waitForForeground(chosen, userId)) {
                            String services = guard.getSecureSetting("enabled_accessibility_services", userId);
                            checked:
                            {
                                // A null services read, or any edition with its component still
                                // enabled, leads to the exception asking to turn the guard off.
                                if (services != null) {
                                    EnumEntries all = Edition.all;
                                    if (all == null || !all.isEmpty()) {
                                        all.getClass();
                                        Iterator it = all.iterator();
                                        while (it.hasNext()) {
                                            Edition other = (Edition) it.next();
                                            Regex componentPattern = ComponentUtil.COMPONENT_PATTERN;
                                            if (ComponentUtil.containsTarget(services, other.component())) {
                                                break checked;
                                            }
                                        }
                                    }
                                    // The user is rechecked immediately before uninstalling, so
                                    // removal only targets the user that was verified.
                                    if (guard.getCurrentUser() != userId) {
                                        throw new IllegalStateException("电视已切换用户，请重新确认");
                                    }
                                    Reply reply = guard.shell.exec("pm", "uninstall", "--user", String.valueOf(userId), packageName);
                                    int code = reply.code;
                                    String text = reply.text;
                                    uninstalled:
                                    if (code == 0) {
                                        Intrinsics.checkNotNullParameter(text, "<this>");
                                        List lines = SequencesKt.toList(StringsKt.lineSequence(text));
                                        if (!lines.isEmpty()) {
                                            Iterator iterator = lines.iterator();
                                            do {
                                                if (!iterator.hasNext()) {
                                                    break uninstalled;
                                                }
                                            } while (!Intrinsics.areEqual(StringsKt.trim((String) iterator.next()).toString(), "Success"));
                                            // The identity cache is cleared so identifyPackage
                                            // asks the device again. A non-null result means the
                                            // package is still present.
                                            guard.identityCache.clear();
                                            if (guard.identifyPackage(userId, refreshed.api, packageName) != null) {
                                                throw new IllegalStateException("电视仍报告所选 CyteBex 已安装，请刷新");
                                            }
                                            message = "已核实当前电视用户已卸载 ".concat(current.label);
                                            // This break leaves the switch and skips the failure
                                            // throw below.
                                            break;
                                        }
                                    }
                                    Regex errorPattern = Reply.ERROR_PATTERN;
                                    // Any other outcome throws with the formatted output appended,
                                    // including code 0 with no Success line.
                                    String failure = "电视没有完成卸载".concat(AppOpsUtil.formatOutput(text));
                                    throw new IllegalStateException(failure.toString());
                                }
                            }
                            throw new IllegalStateException("请先关闭 CyteBex 守护并恢复原厂桌面");
                        }
                    }
                    throw new IllegalStateException("尚未核实原厂桌面处于前台，请先恢复原厂桌面");
                }
                default: {
                    Intrinsics.checkNotNullParameter(guard, "device");
                    Intrinsics.checkNotNullParameter(before, "before");
                    Intrinsics.checkNotNullParameter(current, "current");
                    // Any other mode delegates to setAsHome, and its return value becomes the
                    // message.
                    message = guard.setAsHome(before, current);
                }
                break;
            }
            // The reread runs after every branch that completed. Its failure is recorded as a flag
            // instead of thrown, so the message is still posted.
            Ref.ObjectRef holder = new Ref.ObjectRef();
            Object outcome;
            try {
                holder.element = guard.readDeviceState();
                outcome = result;
            } catch (Throwable e) {
                outcome = new Result.Failure(e);
            }
            // succeeded reflects only the reread. Failures of the action itself threw earlier and
            // never reach postToMain.
            boolean succeeded = !(outcome instanceof Result.Failure);
            session.postToMain(new ApplyRestoreResult(session, holder, succeeded, message, action, current));
            return result;
        } catch (Throwable error) {
            // A throwable from any step propagates unchanged to the caller of invoke(), and
            // nothing is posted.
            throw rethrow(error);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

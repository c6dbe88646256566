/*
 * Works out whether each protection item for one user and edition of a TV app is in the requested
 * state, and can switch it through shell commands. Every check reads the current value, returns
 * early when it already matches or when apply is false, and otherwise writes the change and reads
 * it back before reporting. The items covered are accessibility, notification access, app ops,
 * battery exemption and the secure-settings grant. All commands go through runShellForOutput,
 * which turns the shell reply into trimmed text or null. Each check returns a GuardStep holding
 * the item, a VerifyStatus and a user-facing message.
 */
package update;

import app.io.ResultMapper;
import app.security.AppOpsUtil;
import kotlin.jvm.functions.Function1;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.text.Regex;
import kotlin.sequences.SequencesKt;
import kotlin.collections.CollectionsKt;
import app.security2.SecurityUtils;
import app.security.SecurityKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import text.MatcherMatchResult;

public final class GuardStatusChecker {

    public final ConnectionConfig shell;
    public final int userId;
    public final Edition edition;
    public final int sdkLevel;
    public final ProbeTask serviceConnection;
    public final ProbeTask listenerConnection;
    public final Set toggles;
    public final Function1 sleeper;
    public final String userIdText;
    public final String packageName;
    public final String listenerName;
    public final String writeSecurePermission;

    /**
     * The sleeper is always SleepCall.SLEEP, whatever the caller passes. The user id, package and
     * listener component are fixed here for every later command.
     */
    public GuardStatusChecker(ConnectionConfig shell, int userId, Edition edition, int sdkLevel, ProbeTask serviceConnection, ProbeTask listenerConnection, LinkedHashSet toggles) {
        Function1 sheetContent = SleepCall.SLEEP;
        this.shell = shell;
        this.userId = userId;
        this.edition = edition;
        this.sdkLevel = sdkLevel;
        this.serviceConnection = serviceConnection;
        this.listenerConnection = listenerConnection;
        this.toggles = toggles;
        this.sleeper = sheetContent;
        this.userIdText = String.valueOf(userId);
        this.packageName = edition.packageName;
        // For a package "a.b" this gives "a.b/app.orchard.tv.guard.RevivalListener", the form
        // matched against enabled_notification_listeners.
        this.listenerName = edition.packageName.concat("/app.orchard.tv.guard.RevivalListener");
        this.writeSecurePermission = "android.permission.WRITE_SECURE_SETTINGS";
    }

    /**
     * Tries the newer cmd form first and uses dumpsys only when that yields no output. A line such
     * as "user,a.b,10057" becomes ["user","a.b","10057"].
     */
    public static final ArrayList queryDeviceIdleWhitelist(GuardStatusChecker guardStatusChecker) {
        String runShellForOutput = guardStatusChecker.runShellForOutput("cmd", "deviceidle", "whitelist");
        if (runShellForOutput == null) {
            runShellForOutput = guardStatusChecker.runShellForOutput("dumpsys", "deviceidle", "whitelist");
            if (runShellForOutput == null) {
                return null;
            }
        }
        Iterable lines = SequencesKt.toList(StringsKt.lineSequence(runShellForOutput));
        ArrayList entries = new ArrayList(CollectionsKt.collectionSizeOrDefault(lines, 10));
        Iterator lineIterator = lines.iterator();
        while (lineIterator.hasNext()) {
            entries.add(SecurityKt.split(StringsKt.trim((String) lineIterator.next()).toString(), new char[]{','}));
        }
        // The parsed rows are returned only if at least one row has two or more fields and starts
        // with system, system-excidle or user. Any other output, such as help text, gives null, as
        // does empty output.
        if (!entries.isEmpty()) {
            Iterator entryIterator = entries.iterator();
            while (entryIterator.hasNext()) {
                List fields = (List) entryIterator.next();
                if (fields.size() >= 2 && SetsKt.setOf(new String[]{"system", "system-excidle", "user"}).contains(fields.get(0))) {
                    return entries;
                }
            }
        }
        return null;
    }

    /**
     * Keeps rows whose second field equals this package and returns their first fields. For
     * example, rows for "system" and "user" give ["system","user"]; no match gives an empty list.
     */
    public static final ArrayList filterWhitelistByPackage(GuardStatusChecker guardStatusChecker, ArrayList whitelist) {
        ArrayList matching = new ArrayList();
        Iterator entryIterator = whitelist.iterator();
        while (entryIterator.hasNext()) {
            List fields = (List) entryIterator.next();
            if (fields.size() >= 2 && Intrinsics.areEqual(fields.get(1), guardStatusChecker.packageName)) {
                matching.add(fields);
            }
        }
        ArrayList kinds = new ArrayList(CollectionsKt.collectionSizeOrDefault(matching, 10));
        Iterator matchIterator = matching.iterator();
        while (matchIterator.hasNext()) {
            kinds.add((String) ((List) matchIterator.next()).get(0));
        }
        return kinds;
    }

    /**
     * Null means the setting could not be read; otherwise the result says whether the listener
     * component is present in it.
     */
    public static final Boolean isNotificationListenerEnabled(GuardStatusChecker guardStatusChecker) {
        String secureSetting = guardStatusChecker.getSecureSetting("enabled_notification_listeners");
        if (secureSetting != null) {
            Regex componentPattern = ComponentUtil.COMPONENT_PATTERN;
            return Boolean.valueOf(ComponentUtil.containsTarget(secureSetting, guardStatusChecker.listenerName));
        }
        return null;
    }

    /**
     * Sends an explicit broadcast to the package's receiver with a boolean extra, reaching stopped
     * packages too. It returns the raw am output, or null when the user is not unlocked or the
     * command printed nothing.
     */
    public static final String buildRecoveryBroadcast(boolean userUnlocked, GuardStatusChecker guardStatusChecker, boolean enable) {
        if (userUnlocked) {
            return guardStatusChecker.runShellForOutput("am", "broadcast", "--user", guardStatusChecker.userIdText, "--include-stopped-packages", "-n", guardStatusChecker.packageName + "/app.orchard.tv.guard.ConfigReceiver", "--ez", "halo_guard_recovery", String.valueOf(enable));
        }
        return null;
    }

    public final GuardStep checkAccessibility(boolean enable, boolean apply) {
        String secureSetting = getSecureSetting("enabled_accessibility_services");
        VerifyStatus verifyStatus = VerifyStatus.UNVERIFIED;
        InstallItem installItem = InstallItem.ACCESS;
        // An unreadable setting stops the check as UNVERIFIED for either direction, before
        // anything is written.
        if (secureSetting == null) {
            return new GuardStep(installItem, verifyStatus, "在电视的无障碍设置中找到 CyteBex 桌面守护。");
        }
        VerifyStatus verifyStatus2 = VerifyStatus.VERIFIED;
        VerifyStatus verifyStatus3 = VerifyStatus.MANUAL;
        if (enable) {
            Regex componentPattern = ComponentUtil.COMPONENT_PATTERN;
            // Enabling counts as done only when the component is listed and accessibility_enabled
            // reads exactly "1"; both conditions are needed.
            if (!ComponentUtil.containsTarget(secureSetting, this.edition.componentName()) || !Intrinsics.areEqual(getSecureSetting("accessibility_enabled"), "1")) {
                if (!apply) {
                    return new GuardStep(installItem, verifyStatus3, "尚未开启。在电视的无障碍设置中找到 CyteBex 桌面守护。");
                }
                // On API 33 and later, the restricted-settings app op must already read "allow";
                // otherwise the user is sent to grant it manually.
                if (this.sdkLevel >= 33 && !Intrinsics.areEqual(getAppOpMode("ACCESS_RESTRICTED_SETTINGS"), "allow")) {
                    return new GuardStep(installItem, verifyStatus3, "请先在电视的 CyteBex 应用信息中确认系统允许受限设置，再重试；也可以在电视上手动授权。");
                }
                ConnectionConfig connectionConfig = this.shell;
                String user = String.valueOf(this.userId);
                ProjectionState projectionState = ProjectionState.ON_TV;
                // Switches the service on through the shell; the resulting state picks the reply below.
                request:
                {
                    if (this.sdkLevel >= 33) {
                        // The same app op is checked again over the raw connection; a failed or
                        // non-allow reply leaves the initial state and skips all writes.
                        Reply run = connectionConfig.exec("cmd", "appops", "get", "--user", user, this.edition.packageName, "ACCESS_RESTRICTED_SETTINGS");
                        if (!AppOpsUtil.isSuccess(run) || !Intrinsics.areEqual(AppOpsUtil.parseOpMode(run.text, "ACCESS_RESTRICTED_SETTINGS"), "allow")) {
                            break request;
                        }
                    }
                    String readSecureSetting = AppOpsUtil.readSecureSetting(connectionConfig, user, "enabled_accessibility_services");
                    if (readSecureSetting != null) {
                        // The setting is read twice and compared so the write is skipped if the
                        // list changed between reads. That case reports CHANGED instead of
                        // overwriting another service's edit.
                        if (!ComponentUtil.containsTarget(readSecureSetting, this.edition.componentName())) {
                            if (!Intrinsics.areEqual(AppOpsUtil.readSecureSetting(connectionConfig, user, "enabled_accessibility_services"), readSecureSetting)) {
                                projectionState = ProjectionState.CHANGED;
                                break request;
                            }
                            Reply run2 = connectionConfig.exec("settings", "--user", user, "put", "secure", "enabled_accessibility_services", ComponentUtil.reorderTarget(readSecureSetting, true, this.edition.componentName()));
                            if (!AppOpsUtil.isSuccess(run2)) {
                                break request;
                            }
                        }
                        // The write is trusted only if a fresh read shows the component listed.
                        String readSecureSetting2 = AppOpsUtil.readSecureSetting(connectionConfig, user, "enabled_accessibility_services");
                        if (readSecureSetting2 != null && ComponentUtil.containsTarget(readSecureSetting2, this.edition.componentName())) {
                            String accessibilityEnabled = AppOpsUtil.readSecureSetting(connectionConfig, user, "accessibility_enabled");
                            // accessibility_enabled is written only when it reads "0" or "null".
                            // Any reading must then be exactly "1", so a value such as "2" is not
                            // rewritten and the state stays unchanged.
                            if (accessibilityEnabled != null
                                    && (!SetsKt.setOf(new String[]{"0", "null"}).contains(accessibilityEnabled)
                                    || AppOpsUtil.isSuccess(connectionConfig.exec("settings", "--user", user, "put", "secure", "accessibility_enabled", "1")))
                                    && Intrinsics.areEqual(AppOpsUtil.readSecureSetting(connectionConfig, user, "accessibility_enabled"), "1")) {
                                projectionState = ProjectionState.REQUESTED;
                            }
                        }
                    }
                }
                // Ordinal 0 falls through to the connection probe below. Ordinal 1 reports that
                // the TV did not take the change, and ordinal 2 reports that the list moved during
                // the attempt.
                int ordinal = projectionState.ordinal();
                if (ordinal != 0) {
                    if (ordinal == 1) {
                        return new GuardStep(installItem, verifyStatus3, "电视未接受更改。在电视的无障碍设置中找到 CyteBex 桌面守护。");
                    }
                    if (ordinal == 2) {
                        return new GuardStep(installItem, verifyStatus, "电视上的无障碍列表刚发生变化，请重新核对。");
                    }
                    throw new NoWhenBranchMatchedException();
                }
            }
            // Once the settings look right, the live connection state decides the result:
            // CONNECTED gives VERIFIED, anything else gives UNVERIFIED with the state's label.
            ServiceState serviceState = (ServiceState) this.listenerConnection.invoke();
            ServiceState serviceState2 = ServiceState.CONNECTED;
            return serviceState == serviceState2 ? new GuardStep(installItem, verifyStatus2, serviceState.label.concat("。可在电视按 Home 检查实际表现。")) : new GuardStep(installItem, verifyStatus, serviceState.label.concat("。稍后点「重新核对」。"));
        }
        Regex componentPattern2 = ComponentUtil.COMPONENT_PATTERN;
        // For disabling, an absent component already counts as VERIFIED.
        if (!ComponentUtil.containsTarget(secureSetting, this.edition.componentName())) {
            return new GuardStep(installItem, verifyStatus2, "所选版别已从无障碍守护列表移除。");
        }
        if (!apply) {
            return new GuardStep(installItem, verifyStatus3, "守护仍在无障碍列表中。在电视的无障碍设置中找到 CyteBex 桌面守护。");
        }
        // The list is re-read just before writing, so a change since the first read aborts instead
        // of writing a list built from stale text.
        if (!Intrinsics.areEqual(getSecureSetting("enabled_accessibility_services"), secureSetting)) {
            return new GuardStep(installItem, verifyStatus, "无障碍列表刚发生变化，请重试。");
        }
        // The list is rewritten through reorderTarget with false, then read back. The message then
        // depends on whether the write printed anything.
        String putResult = runShellForOutput("settings", "--user", this.userIdText, "put", "secure", "enabled_accessibility_services", ComponentUtil.reorderTarget(secureSetting, false, this.edition.componentName()));
        String secureSetting2 = getSecureSetting("enabled_accessibility_services");
        // The outcomes are: unreadable gives UNVERIFIED, component gone gives VERIFIED, and still
        // listed gives FAILED.
        return secureSetting2 == null ? new GuardStep(installItem, verifyStatus, "在电视的无障碍设置中找到 CyteBex 桌面守护。") : !ComponentUtil.containsTarget(secureSetting2, this.edition.componentName()) ? new GuardStep(installItem, verifyStatus2, "已关闭所选版别的无障碍守护。") : new GuardStep(installItem, VerifyStatus.FAILED, (putResult == null ? "电视拒绝解除。" : "回读时仍为开启。").concat("在电视的无障碍设置中找到 CyteBex 桌面守护。"));
    }

    /**
     * Shared by the autostart and background checks. The mode is read, the op is set through cmd
     * appops or the legacy appops command, and the result is read back.
     */
    public final GuardStep checkAppOp(InstallItem installItem, String opName, boolean enable, boolean apply) {
        String key = installItem.key;
        String appOpMode = getAppOpMode(opName);
        VerifyStatus verifyStatus = VerifyStatus.MANUAL;
        // A null mode means neither appops form gave output, so the item can only be checked by
        // hand.
        if (appOpMode == null) {
            return new GuardStep(installItem, verifyStatus, "电视未提供可核对的开关。" + key);
        }
        String stateText = enable ? "已允许" : installItem == InstallItem.BACKGROUND ? "已限制" : "已关闭";
        // Disabling accepts ignore, deny or errored as reached; enabling accepts only allow.
        boolean reached = enable ? Intrinsics.areEqual(appOpMode, "allow") : SetsKt.setOf(new String[]{"ignore", "deny", "errored"}).contains(appOpMode);
        VerifyStatus verifyStatus2 = VerifyStatus.VERIFIED;
        if (reached) {
            return new GuardStep(installItem, verifyStatus2, stateText);
        }
        if (!apply) {
            return new GuardStep(installItem, verifyStatus, "当前未达到所选状态。" + key);
        }
        String mode = enable ? "allow" : "ignore";
        if (runShellForOutput("cmd", "appops", "set", "--user", this.userIdText, this.packageName, opName, mode) == null) {
            runShellForOutput("appops", "set", "--user", this.userIdText, this.packageName, opName, mode);
        }
        // A null re-read gives UNVERIFIED, since the state is unknown. A readable but wrong mode
        // gives FAILED.
        String appOpMode2 = getAppOpMode(opName);
        if (enable ? Intrinsics.areEqual(appOpMode2, "allow") : SetsKt.setOf(new String[]{"ignore", "deny", "errored"}).contains(appOpMode2)) {
            return new GuardStep(installItem, verifyStatus2, stateText);
        }
        VerifyStatus verifyStatus3 = appOpMode2 == null ? VerifyStatus.UNVERIFIED : VerifyStatus.FAILED;
        return new GuardStep(installItem, verifyStatus3, "更改后电视未确认。" + key);
    }

    /**
     * Uses the first of APP_AUTO_START and AUTO_START for which the device reports a mode. If
     * neither reports one, the result is MANUAL and nothing is written.
     */
    public final GuardStep checkAutoStart(boolean enable, boolean apply) {
        InstallItem installItem = InstallItem.AUTOSTART;
        String opName = null;
        for (Object obj : CollectionsKt.listOf(new String[]{"APP_AUTO_START", "AUTO_START"})) {
            if (getAppOpMode((String) obj) != null) {
                opName = (String) obj;
                break;
            }
        }
        return opName == null ? new GuardStep(installItem, VerifyStatus.MANUAL, "固件未提供可读写的自启动开关。在电视系统设置的应用管理或启动管理中查找 CyteBex 的「自启动」。") : checkAppOp(installItem, opName, enable, apply);
    }

    public final GuardStep checkBackgroundRun(boolean enable, boolean apply) {
        List pairList = CollectionsKt.createListBuilder(10);
        // Steps depend on the API level. For example, API 30 checks RUN_IN_BACKGROUND,
        // RUN_ANY_IN_BACKGROUND and the battery whitelist; below 23, nothing is checked and the
        // empty-steps reply below is returned.
        if (this.sdkLevel >= 24) {
            pairList.add(new Pair("后台运行", "RUN_IN_BACKGROUND"));
        }
        if (this.sdkLevel >= 28) {
            pairList.add(new Pair("后台活动", "RUN_ANY_IN_BACKGROUND"));
        }
        List builtList = SecurityUtils.markDone(pairList);
        ArrayList results = new ArrayList(CollectionsKt.collectionSizeOrDefault(builtList, 10));
        ListIterator pairIterator = builtList.listIterator(0);
        while (pairIterator.hasNext()) {
            Pair pair = (Pair) pairIterator.next();
            // Each op result keeps its label so the summary can name which part it came from.
            results.add(new Pair((String) pair.getFirst(), checkAppOp(InstallItem.BACKGROUND, (String) pair.getSecond(), enable, apply)));
        }
        ArrayList steps = new ArrayList(results);
        VerifyStatus verifyStatus = VerifyStatus.FAILED;
        VerifyStatus verifyStatus2 = VerifyStatus.VERIFIED;
        VerifyStatus verifyStatus3 = VerifyStatus.MANUAL;
        if (this.sdkLevel >= 23) {
            ArrayList queryDeviceIdleWhitelist = queryDeviceIdleWhitelist(this);
            GuardStep guardStep;
            // contains means a user exemption and contains2 a system exemption. When enabling,
            // either kind counts as already exempt.
            if (queryDeviceIdleWhitelist == null) {
                guardStep = new GuardStep(InstallItem.BACKGROUND, verifyStatus3, "电池优化开关需手动查看");
            } else {
                ArrayList filterWhitelistByPackage = filterWhitelistByPackage(this, queryDeviceIdleWhitelist);
                boolean contains = filterWhitelistByPackage.contains("user");
                boolean contains2 = filterWhitelistByPackage.contains("system");
                if (enable && (contains || contains2)) {
                    guardStep = new GuardStep(InstallItem.BACKGROUND, verifyStatus2, "已豁免");
                } else if (enable || contains) {
                    // This branch covers enabling with no exemption and disabling while a user
                    // exemption exists.
                    if (!apply) {
                        guardStep = new GuardStep(InstallItem.BACKGROUND, verifyStatus3, "尚未达到所选状态");
                    } else if (!hasMultipleUsers()) {
                        // hasMultipleUsers is true only for a single listed user equal to this
                        // one, so the device-wide whitelist is changed only in that case.
                        guardStep = new GuardStep(InstallItem.BACKGROUND, verifyStatus3, "豁免影响整台电视，多用户时需手动确认");
                    } else {
                        // "+a.b" adds the package to the whitelist and "-a.b" removes it. Again,
                        // cmd is tried before dumpsys.
                        String sign = enable ? "+" : "-";
                        String entry = sign + this.packageName;
                        if (runShellForOutput("cmd", "deviceidle", "whitelist", entry) == null) {
                            runShellForOutput("dumpsys", "deviceidle", "whitelist", entry);
                        }
                        ArrayList queryDeviceIdleWhitelist2 = queryDeviceIdleWhitelist(this);
                        if (queryDeviceIdleWhitelist2 != null) {
                            ArrayList filterWhitelistByPackage2 = filterWhitelistByPackage(this, queryDeviceIdleWhitelist2);
                            // After the write, the user exemption must be present exactly when
                            // enabling. Otherwise the result is FAILED. A system exemption left
                            // after removal gives MANUAL, because a user cannot remove it.
                            guardStep = filterWhitelistByPackage2.contains("user") != enable ? new GuardStep(InstallItem.BACKGROUND, verifyStatus, "电池豁免未达到所选状态") : (enable || !filterWhitelistByPackage2.contains("system")) ? new GuardStep(InstallItem.BACKGROUND, verifyStatus2, !enable ? "已移除用户豁免" : "已豁免") : new GuardStep(InstallItem.BACKGROUND, verifyStatus3, "用户豁免已移除，固件保留了系统豁免");
                        } else {
                            guardStep = new GuardStep(InstallItem.BACKGROUND, VerifyStatus.UNVERIFIED, "无法回读电池豁免");
                        }
                    }
                } else {
                    // Disabling with no user exemption is already done unless the firmware keeps a
                    // system exemption.
                    guardStep = !contains2 ? new GuardStep(InstallItem.BACKGROUND, verifyStatus2, "已移除用户豁免") : new GuardStep(InstallItem.BACKGROUND, verifyStatus3, "固件保留了系统豁免");
                }
            }
            steps.add(new Pair("电池优化", guardStep));
        }
        if (steps.isEmpty()) {
            return new GuardStep(InstallItem.BACKGROUND, verifyStatus3, "这台电视没有标准后台运行开关。在电视的应用或电池设置中查看 CyteBex 的后台运行限制。");
        }
        // For example, states [VERIFIED, MANUAL, UNVERIFIED] give MANUAL, while any FAILED gives
        // FAILED. If every step is VERIFIED, the overall state is VERIFIED.
        ArrayList states = new ArrayList(CollectionsKt.collectionSizeOrDefault(steps, 10));
        Iterator stepIterator = steps.iterator();
        while (stepIterator.hasNext()) {
            states.add(((GuardStep) ((Pair) stepIterator.next()).getSecond()).state);
        }
        // A failed step decides the overall state; otherwise the first step that is not verified does.
        VerifyStatus overallStatus = null;
        Iterator stateIterator = states.iterator();
        while (stateIterator.hasNext()) {
            VerifyStatus state = (VerifyStatus) stateIterator.next();
            if (state == verifyStatus) {
                overallStatus = state;
                break;
            }
        }
        if (overallStatus == null) {
            Pair firstPending = null;
            Iterator pendingIterator = steps.iterator();
            while (pendingIterator.hasNext()) {
                Pair step = (Pair) pendingIterator.next();
                if (((GuardStep) step.getSecond()).state != verifyStatus2) {
                    firstPending = step;
                    break;
                }
            }
            VerifyStatus pendingStatus = null;
            if (firstPending != null) {
                GuardStep guardStep3 = (GuardStep) firstPending.getSecond();
                if (guardStep3 != null) {
                    pendingStatus = guardStep3.state;
                }
            }
            overallStatus = pendingStatus == null ? verifyStatus2 : pendingStatus;
        }
        // Each labelled step is rendered by the mapper and joined with "；". The closing hint is
        // added only when the overall state is not VERIFIED.
        return new GuardStep(InstallItem.BACKGROUND, overallStatus, CollectionsKt.joinToString(steps, "；", "", "", -1, "...", new ResultMapper(5)) + (overallStatus == verifyStatus2 ? "。" : "。在电视的应用或电池设置中查看 CyteBex 的后台运行限制。"));
    }

    public final GuardStep checkNotificationAccess(boolean enable, boolean apply) {
        Boolean isNotificationListenerEnabled = isNotificationListenerEnabled(this);
        VerifyStatus verifyStatus = VerifyStatus.UNVERIFIED;
        InstallItem installItem = InstallItem.NOTIFICATIONS;
        if (isNotificationListenerEnabled == null) {
            return new GuardStep(installItem, verifyStatus, "在电视的特殊应用权限中查找「通知使用权」。");
        }
        boolean booleanValue = isNotificationListenerEnabled.booleanValue();
        VerifyStatus verifyStatus2 = VerifyStatus.VERIFIED;
        // A reading that already matches returns VERIFIED without running any command.
        if (booleanValue == enable) {
            return new GuardStep(installItem, verifyStatus2, enable ? "已允许 CyteBex 读取通知。" : "CyteBex 的通知使用权已关闭。");
        }
        VerifyStatus verifyStatus3 = VerifyStatus.MANUAL;
        if (!apply) {
            return new GuardStep(installItem, verifyStatus3, "尚未达到所选状态。在电视的特殊应用权限中查找「通知使用权」。");
        }
        // Only enabling on API 33 and later needs the restricted-settings op to be allowed first;
        // disabling skips this.
        if (enable && this.sdkLevel >= 33 && !Intrinsics.areEqual(getAppOpMode("ACCESS_RESTRICTED_SETTINGS"), "allow")) {
            return new GuardStep(installItem, verifyStatus3, "请先在电视的 CyteBex 应用信息中确认系统允许受限设置，再重试；也可以在电视上手动授权。");
        }
        // The command takes the listener component and the user id as its last two arguments.
        String runShellForOutput = runShellForOutput("cmd", "notification", enable ? "allow_listener" : "disallow_listener", this.listenerName, this.userIdText);
        Boolean isNotificationListenerEnabled2 = isNotificationListenerEnabled(this);
        if (runShellForOutput != null) {
            // The listener setting may update late, so it is polled after waits of 120, 250, 500
            // and 900 ms, about 1.8 s in total. Polling stops as soon as the setting matches, and
            // is skipped when the command printed nothing.
            for (long delay : new long[]{120, 250, 500, 900}) {
                if (Intrinsics.areEqual(isNotificationListenerEnabled2, Boolean.valueOf(enable))) {
                    break;
                }
                this.sleeper.invoke(delay);
                isNotificationListenerEnabled2 = isNotificationListenerEnabled(this);
            }
        }
        if (Intrinsics.areEqual(isNotificationListenerEnabled2, Boolean.valueOf(enable))) {
            return new GuardStep(installItem, verifyStatus2, enable ? "已允许 CyteBex 读取通知。" : "CyteBex 的通知使用权已关闭。");
        }
        if (isNotificationListenerEnabled2 == null) {
            return new GuardStep(installItem, verifyStatus, "在电视的特殊应用权限中查找「通知使用权」。");
        }
        // The command produced output but the state is still wrong, so the result is FAILED. If
        // the command printed nothing, the result is MANUAL instead.
        return new GuardStep(installItem, runShellForOutput != null ? VerifyStatus.FAILED : verifyStatus3, "电视未确认更改。在电视的特殊应用权限中查找「通知使用权」。");
    }

    /**
     * Tries cmd appops and then the legacy appops command. Null means neither gave output, not
     * that the op is unset.
     */
    public final String getAppOpMode(String opName) {
        String runShellForOutput = runShellForOutput("cmd", "appops", "get", "--user", this.userIdText, this.packageName, opName);
        if (runShellForOutput == null) {
            runShellForOutput = runShellForOutput("appops", "get", "--user", this.userIdText, this.packageName, opName);
            if (runShellForOutput == null) {
                return null;
            }
        }
        return AppOpsUtil.parseOpMode(runShellForOutput, opName);
    }

    public final String runShellForOutput(String... args) {
        Reply run = this.shell.exec(Arrays.copyOf(args, args.length));
        // A non-zero exit and blank output both give null, so a command that succeeds but prints
        // nothing looks the same as a failure to callers.
        return (run.code == 0 && !AppOpsUtil.isBlank(run.text)) ? StringsKt.trim(run.text).toString() : null;
    }

    public final GuardStep checkAutoRecovery(boolean enable, boolean apply) {
        VerifyStatus verifyStatus = VerifyStatus.MANUAL;
        boolean userUnlocked = false;
        // Enabling needs accessibility to be on, and also either the restricted-settings op
        // reading allow, or reading default together with a listed and connected notification
        // listener. Below API 33 the op is treated as allow.
        if (enable && apply) {
            String secureSetting = getSecureSetting("enabled_accessibility_services");
            boolean accessibilityOn = false;
            if (secureSetting != null) {
                Regex componentPattern = ComponentUtil.COMPONENT_PATTERN;
                if (ComponentUtil.containsTarget(secureSetting, this.edition.componentName()) && Intrinsics.areEqual(getSecureSetting("accessibility_enabled"), "1")) {
                    accessibilityOn = true;
                }
            }
            String appOpMode = this.sdkLevel >= 33 ? getAppOpMode("ACCESS_RESTRICTED_SETTINGS") : "allow";
            boolean listenerReady = false;
            if (accessibilityOn && Intrinsics.areEqual(appOpMode, "default")) {
                String secureSetting2 = getSecureSetting("enabled_notification_listeners");
                if (secureSetting2 != null) {
                    Regex componentPattern2 = ComponentUtil.COMPONENT_PATTERN;
                    listenerReady = ComponentUtil.containsTarget(secureSetting2, this.listenerName);
                }
                listenerReady = listenerReady && this.listenerConnection.invoke() == ServiceState.CONNECTED;
            }
            if (!accessibilityOn || (!Intrinsics.areEqual(appOpMode, "allow") && !listenerReady)) {
                return new GuardStep(InstallItem.RECOVERY, verifyStatus, "请先在电视上确认无障碍守护及通知使用权，再重试自动恢复。");
            }
        }
        InstallItem installItem = InstallItem.RECOVERY;
        Boolean readWriteSecureSettingsGrant = readWriteSecureSettingsGrant();
        VerifyStatus verifyStatus2 = VerifyStatus.UNVERIFIED;
        // Without apply, the status is UNVERIFIED when the grant already matches or cannot be
        // read, and MANUAL when it differs. The message reflects the grant reading.
        if (!apply) {
            if (Intrinsics.areEqual(readWriteSecureSettingsGrant, Boolean.valueOf(enable)) || readWriteSecureSettingsGrant == null) {
                verifyStatus = verifyStatus2;
            }
            String grantText;
            if (Intrinsics.areEqual(readWriteSecureSettingsGrant, Boolean.TRUE)) {
                grantText = "写入安全设置权限已授予。";
            } else if (Intrinsics.areEqual(readWriteSecureSettingsGrant, Boolean.FALSE)) {
                grantText = "写入安全设置权限已收回。";
            } else {
                if (readWriteSecureSettingsGrant != null) {
                    throw new NoWhenBranchMatchedException();
                }
                grantText = "无法读取写入安全设置权限。";
            }
            return new GuardStep(installItem, verifyStatus, grantText.concat("在 CyteBex 的控制中心 → 桌面守护设置中查看「守护自动恢复」。"));
        }
        // On API 24 and later, the user counts as unlocked if either command reports it. Below 24,
        // the user is always treated as unlocked.
        if (this.sdkLevel >= 24) {
            if (Intrinsics.areEqual(runShellForOutput("am", "get-started-user-state", this.userIdText), "RUNNING_UNLOCKED") || Intrinsics.areEqual(runShellForOutput("cmd", "user", "is-user-unlocked", this.userIdText), "true")) {
                userUnlocked = true;
            }
        } else {
            userUnlocked = true;
        }
        // When disabling, the broadcast goes out before the permission is revoked. When enabling,
        // it goes out only after the grant is confirmed.
        String buildRecoveryBroadcast = !enable ? buildRecoveryBroadcast(userUnlocked, this, enable) : null;
        if (readWriteSecureSettingsGrant == null) {
            return new GuardStep(installItem, verifyStatus2, "无法确认这个安装包的安全设置权限。在 CyteBex 的控制中心 → 桌面守护设置中查看「守护自动恢复」。");
        }
        // Enabling needs an unlocked user; disabling does not.
        if (enable && !userUnlocked) {
            return new GuardStep(installItem, verifyStatus, "请先在电视上解锁当前用户，再配置自动恢复。");
        }
        if (!readWriteSecureSettingsGrant.equals(enable)) {
            // The permission is granted or revoked through pm only when this is the single user on
            // the device. Otherwise the result is MANUAL and nothing is changed.
            if (!hasMultipleUsers()) {
                return new GuardStep(installItem, verifyStatus, "安全设置授权可能影响同一电视的其他用户，请在电视上逐个确认。");
            }
            String action = enable ? "grant" : "revoke";
            runShellForOutput("pm", action, "--user", this.userIdText, this.packageName, this.writeSecurePermission);
        }
        Boolean readWriteSecureSettingsGrant2 = readWriteSecureSettingsGrant();
        if (!Intrinsics.areEqual(readWriteSecureSettingsGrant2, Boolean.valueOf(enable))) {
            // A readable but wrong grant gives FAILED; an unreadable one gives UNVERIFIED.
            verifyStatus = readWriteSecureSettingsGrant2 != null ? VerifyStatus.FAILED : verifyStatus2;
            return new GuardStep(installItem, verifyStatus, "写入安全设置权限未核实为" + (enable ? "已授予。" : "已收回。") + "在 CyteBex 的控制中心 → 桌面守护设置中查看「守护自动恢复」。");
        }
        if (enable) {
            buildRecoveryBroadcast = buildRecoveryBroadcast(userUnlocked, this, enable);
        }
        String resultText = enable ? "安全设置权限已授予。" : "安全设置权限已收回。";
        // The broadcast counts as delivered only if some line starts with "Broadcast completed:"
        // and contains a keep_adb= word. Without it the result is MANUAL.
        if (buildRecoveryBroadcast == null || !Pattern.compile("(?m)^Broadcast completed:.*\\bkeep_adb=").matcher(buildRecoveryBroadcast).find()) {
            return new GuardStep(installItem, verifyStatus, resultText.concat("未收到应用确认，请在电视上核对自动恢复开关。"));
        }
        // Even with a confirmed broadcast the result stays UNVERIFIED, because the reply does not
        // carry the app's own switch state.
        return new GuardStep(installItem, verifyStatus2, resultText + "电视已接收" + (enable ? "开启" : "关闭") + "请求，4.1 未回传应用内开关状态。在 CyteBex 的控制中心 → 桌面守护设置中查看「守护自动恢复」。");
    }

    /**
     * Null covers both a failed read and empty output; callers treat both as unreadable.
     */
    public final String getSecureSetting(String key) {
        return runShellForOutput("settings", "--user", this.userIdText, "get", "secure", key);
    }

    /**
     * Returns null if dumpsys fails, the package header is missing, the permission is never listed
     * on its own line, or this user's block is missing. If the permission appears but no granted=
     * line is found, the result is false.
     */
    public final Boolean readWriteSecureSettingsGrant() {
        String pkg = this.packageName;
        String runShellForOutput = runShellForOutput("dumpsys", "package", pkg);
        if (runShellForOutput == null || !StringsKt.contains(runShellForOutput, "Package [" + pkg + "]", false)) {
            return null;
        }
        Iterator lineIterator = StringsKt.lineSequence(runShellForOutput).iterator();
        while (true) {
            if (!lineIterator.hasNext()) {
                return null;
            }
            if (Intrinsics.areEqual(StringsKt.trim((String) lineIterator.next()).toString(), this.writeSecurePermission)) {
                // Captures the block for this user, from its "User N: ... installed=" line up to
                // the next "User N:" line or the end. For userId 10, that is the text between
                // "User 10:" and "User 11:".
                Pattern compile = Pattern.compile("(?ms)^\\s*User " + this.userId + ": [^\\n]*installed=(?:true|false).*?(?=^\\s*User \\d+:|\\z)");
                Matcher matcher = compile.matcher(runShellForOutput);
                MatcherMatchResult userBlock = SecurityKt.findMatch(matcher, 0, runShellForOutput);
                boolean granted = false;
                if (userBlock == null) {
                    return null;
                }
                String group = userBlock.matcher.group();
                // The first user line of any id marks the end of the install-time permission
                // section used in the fallback.
                Pattern compile2 = Pattern.compile("(?m)^\\s*User \\d+: ");
                Matcher matcher2 = compile2.matcher(runShellForOutput);
                MatcherMatchResult firstUser = SecurityKt.findMatch(matcher2, 0, runShellForOutput);
                if (firstUser == null) {
                    return null;
                }
                // The per-user block is searched first, so a runtime grant there takes priority
                // over the install-time entry.
                Pattern compile3 = Pattern.compile("(?m)^\\s*android\\.permission\\.WRITE_SECURE_SETTINGS: granted=(true|false)\\b");
                Matcher matcher3 = compile3.matcher(group);
                MatcherMatchResult grantMatch = SecurityKt.findMatch(matcher3, 0, group);
                if (grantMatch == null) {
                    // Fall back to the install permissions listed before the first user block.
                    Matcher matcher4 = firstUser.matcher;
                    // The fallback searches only the text before the first user line.
                    String substring = runShellForOutput.substring(0, SecurityKt.rangeUntil(matcher4.start(), matcher4.end()).getFirst());
                    Matcher matcher5 = compile3.matcher(substring);
                    grantMatch = SecurityKt.findMatch(matcher5, 0, substring);
                }
                if (grantMatch != null) {
                    String grantValue = grantMatch.getGroupValues().get(1);
                    Boolean bool = null;
                    if (grantValue != null) {
                        if (grantValue.equals("true")) {
                            bool = Boolean.TRUE;
                        } else if (grantValue.equals("false")) {
                            bool = Boolean.FALSE;
                        }
                        if (bool != null) {
                            granted = bool.booleanValue();
                        }
                    }
                    return Boolean.valueOf(granted);
                }
                return false;
            }
        }
    }

    // True when the device lists exactly one user and it is this checker's user.
    public final boolean hasMultipleUsers() {
        // With users 0 and 10 listed, the captured list has two entries and the result is false.
        // The result is also false when the command prints nothing.
        String runShellForOutput = runShellForOutput("pm", "list", "users");
        return runShellForOutput != null && SequencesKt.toList(SequencesKt.map(new Regex("UserInfo\\{(\\d+):").findAll(runShellForOutput, 0), new ResultMapper(6))).equals(SecurityUtils.singletonListOf(this.userIdText));
    }
}

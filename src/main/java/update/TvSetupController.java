/*
 * Drives a wizard that connects to a TV over a shell connection, reads its state and sets up the
 * chosen app edition. Slow work runs in submission order on a single background executor. Results
 * reach the UI thread through postToMain, which posts to a main-looper Handler. progressText
 * doubles as the busy flag: startTask, disconnect and readConfig do nothing while it is set, and
 * startTask also refuses once cancelled is true. The task field is a listener that is invoked
 * after disconnect or startTask changes state. The constructor picks the first screen from a
 * device saved in SharedPreferences and queues a StartupTask.
 */
package update;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.RandomAccess;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLHandshakeException;
import kotlin.collections.MapsKt;
import kotlin.enums.EnumEntries;
import kotlin.sequences.Sequence;
import kotlin.Pair;
import kotlin.Result;
import kotlin.NoWhenBranchMatchedException;
import app.security2.SecurityUtils;
import app.security.SecurityKt;
import app.io.ResultMapper;
import kotlin.jvm.functions.Function0;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import sequences.SequenceSource;

public final class TvSetupController {
    public Pair recommendation;
    public FailureStage queued;
    public ConnectionConfig connection;
    public final Context context;
    /**
     * Its file is deleted by clearSession, which also nulls this field.
     */
    public ReadyApk pendingFile;
    public HomeGuardManager profile;
    public boolean loading;
    public Edition edition;
    public Endpoint device;
    public ScreenState state;
    /**
     * Non-null means a task is running. The value is the progress text that startTask stored.
     */
    public String progressText;
    public TvRelease deviceInfo;
    public final ExecutorService executor;
    public TvProfile selector;
    public GuardReport report;
    /**
     * Change listener: disconnect and startTask call it after updating fields so observers can
     * refresh.
     */
    public Function0 task;
    public Endpoint lastDevice;
    public WizardStep initialScreen;
    public final Handler mainHandler;
    /**
     * Once true, startTask drops every new action without running it.
     */
    public final AtomicBoolean cancelled;
    public boolean ready;
    public String lastError;
    public WizardStep currentScreen;
    public int retryCount;
    public final SharedPreferences prefs;
    public SetupMode mode;

    public TvSetupController(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE. The saved host and port are read from this "devices"
        // file.
        this.prefs = context.getSharedPreferences("devices", 0);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // A single thread means queued tasks run one after another in submission order, so a
        // CloseTask queued by disconnect runs after work that was queued before it.
        this.executor = Executors.newSingleThreadExecutor();
        this.cancelled = new AtomicBoolean(false);
        this.currentScreen = this.initialScreen = WizardStep.DISCOVER;
        this.edition = Edition.STANDARD;
        this.mode = SetupMode.DEFAULT;
        // A saved device skips discovery: currentScreen becomes DASH while initialScreen stays
        // DISCOVER.
        if (loadSavedDevice() != null) {
            this.currentScreen = WizardStep.DASH;
        }
        this.executor.execute(new StartupTask(this, 0));
    }

    /**
     * Does nothing until a device state has been read. The state and the current edition are
     * captured at call time, so a later setEdition does not change the running task. base is also
     * used as the progress text.
     */
    public final void runWithConfig(String base, ResultMapper restore) {
        ScreenState installed = this.state;
        if (installed == null) {
            return;
        }
        Edition choice = this.edition;
        startTask(base, new RestoreHomeTask(this, restore, installed, choice, base));
    }

    /**
     * Runs the guard checks for one edition and posts a GuardReport to the main thread. With delta
     * set, every item is processed in declared order; without it, RECOVERY and ACCESS go first.
     * The first exception from a probe or check stops all later items. An exception from the
     * device reads or consistency checks at the start propagates to the caller before any item is
     * processed.
     */
    public final void buildReport(HomeGuardManager guard, ScreenState modelRef, Edition previous, boolean delta, boolean base) throws IOException, NoSuchAlgorithmException {
        String packageName = previous.packageName;
        guard.identityCache.clear();
        ScreenState channel = guard.refreshState(modelRef);
        LinkedHashMap installed = channel.installed;
        HomeGuardManager.ensureUnchanged(modelRef, channel, previous);
        HomeGuardManager.ensureInstalledVersion(channel, previous);
        // Only when both flags are set is another installed edition with an active guard a
        // blocker.
        if (delta && base) {
            // Another installed edition must have its guard switched off first.
            ArrayList editions = new ArrayList<>();
            for (InstalledPackage it : (Iterable<InstalledPackage>) installed.values()) {
                ApkIdentity identity = it.identity;
                Edition edition;
                if (identity != null) {
                    edition = identity.edition;
                } else {
                    edition = null;
                }
                if (edition != null) {
                    editions.add(edition);
                }
            }
            if (!editions.isEmpty()) {
                int size = editions.size();
                int i = 0;
                while (i < size) {
                    Object value = editions.get(i);
                    i++;
                    Edition other = (Edition) value;
                    // A missing entry in guards gives null, which is not OFF, so it blocks too.
                    // For example, if the selected edition is X and edition Y is installed with an
                    // unknown guard state, the method throws here.
                    if (other != previous && channel.guards.get(other) != ServiceState.OFF) {
                        throw new IllegalStateException("\u8bf7\u5148\u5173\u95ed\u53e6\u4e00\u7248 CyteBex \u7684\u5b88\u62a4\uff0c\u518d\u4e3a\u6240\u9009\u7248\u522b\u914d\u7f6e\u6743\u9650\u3002");
                    }
                }
            }
        }
        ConnectionConfig shell = guard.shell;
        int user = channel.user;
        int api = channel.api;
        // Two probes are built with kinds 0 and 1 and handed to the checker. The loop below only
        // invokes checker.serviceConnection.
        ProbeTask serviceConnectionProbe = new ProbeTask(guard, channel, previous, 0);
        ProbeTask listenerConnectionProbe = new ProbeTask(guard, channel, previous, 1);
        // Kotlin's getValue throws NoSuchElementException when the package is missing from the
        // installed map.
        ApkIdentity packageInfo = ((InstalledPackage) MapsKt.getValue(installed, packageName)).identity;
        LinkedHashSet guardItems = packageInfo.guardItems;
        GuardStatusChecker checker = new GuardStatusChecker(shell, user, previous, api, serviceConnectionProbe, listenerConnectionProbe, guardItems);
        InstallItem access = InstallItem.ACCESS;
        EnumEntries allItems = InstallItem.ENTRIES;
        List items;
        if (delta) {
            items = CollectionsKt.toList(allItems);
        } else {
            // Recovery first, then accessibility, then the remaining items in order.
            List head = CollectionsKt.listOf(new InstallItem[]{InstallItem.RECOVERY, access});
            int count = allItems.size();
            int index = 2;
            int remaining = count - 2;
            List tail;
            if (remaining <= 0) {
                tail = CollectionsKt.emptyList();
            } else if (remaining == 1) {
                if (allItems.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                tail = SecurityUtils.singletonListOf(allItems.get(allItems.size() - 1));
            } else {
                ArrayList rest = new ArrayList<>(remaining);
                // Indexed copy for random-access lists. Other lists use a list iterator starting
                // at index 2, and both paths give the same slice.
                if ((Object) allItems instanceof RandomAccess) {
                    int end = allItems.size();
                    for (; index < end; index++) {
                        rest.add(allItems.get(index));
                    }
                } else {
                    Iterator sliceIterator = allItems.listIterator(2);
                    while (sliceIterator.hasNext()) {
                        rest.add(sliceIterator.next());
                    }
                }
                tail = rest;
            }
            items = CollectionsKt.plus(head, tail);
        }
        LinkedHashMap results = new LinkedHashMap<>();
        Iterator iterator = items.iterator();
        String stopReason = null;
        VerifyStatus unverified;
        ProbeTask probe;
        // unverified and probe are reassigned on every pass, including the last one that breaks.
        // The recheck steps after the loop rely on them still being set.
        while (true) {
            boolean hasNext = iterator.hasNext();
            unverified = VerifyStatus.UNVERIFIED;
            probe = checker.serviceConnection;
            if (!hasNext) {
                break;
            }
            InstallItem item = (InstallItem) iterator.next();
            // Items the package has no toggle for are marked NA and never probed, even after a
            // stop.
            if (!checker.toggles.contains(item)) {
                results.put(item,
                        new GuardStep(item, VerifyStatus.NA,
                        "\u8fd9\u4e2a\u7248\u522b\u7684\u5b89\u88c5\u5305\u672a\u63d0\u4f9b\u6b64\u9879\u5b88\u62a4\u80fd\u529b\u3002"));
            } else if (stopReason != null) {
                results.put(item, new GuardStep(item, VerifyStatus.STOPPED, stopReason));
            } else {
                String label = item.label;
                // Goes through postToMain, so the UI updates while this loop keeps running on the
                // executor.
                showProgress("\u6b63\u5728\u5904\u7406 \u00b7 ".concat(label));
                try {
                    // The connection probe runs before each check. An exception from it, from the
                    // check, or from an unknown ordinal below is caught and stops the run.
                    probe.invoke();
                    GuardStep guardStep;
                    switch (item.ordinal()) {
                        case 0:
                            guardStep = checker.checkAccessibility(delta, base);
                            break;
                        case 1:
                            guardStep = checker.checkAutoRecovery(delta, base);
                            break;
                        case 2:
                            guardStep = checker.checkNotificationAccess(delta, base);
                            break;
                        case 3:
                            guardStep = checker.checkAppOp(item, "SYSTEM_ALERT_WINDOW", delta, base);
                            break;
                        case 4:
                            guardStep = checker.checkAppOp(item, "GET_USAGE_STATS", delta, base);
                            break;
                        case 5:
                            guardStep = checker.checkBackgroundRun(delta, base);
                            break;
                        case 6:
                            guardStep = checker.checkAutoStart(delta, base);
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                    results.put(item, guardStep);
                } catch (Exception unused) {
                    stopReason = "\u8fde\u63a5\u6216\u64cd\u4f5c\u5bf9\u8c61\u65e0\u6cd5\u786e\u8ba4\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5\u539f\u7535\u89c6\uff0c\u518d\u68c0\u67e5\u5404\u9879\u72b6\u6001\u3002";
                    results.put(item,
                            new GuardStep(item, unverified,
                            "\u8fde\u63a5\u6216\u64cd\u4f5c\u5bf9\u8c61\u65e0\u6cd5\u786e\u8ba4\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5\u539f\u7535\u89c6\uff0c\u518d\u68c0\u67e5\u5404\u9879\u72b6\u6001\u3002"));
                }
            }
        }
        VerifyStatus verified = VerifyStatus.VERIFIED;
        // Read the accessibility service state once more after all changes.
        if (base && stopReason == null) {
            Collection recheck = SetsKt.setOf(new VerifyStatus[]{verified, unverified});
            GuardStep current = (GuardStep) results.get(access);
            if (recheck.contains(current != null ? current.status : null)) {
                GuardStep guardStep;
                try {
                    probe.invoke();
                    guardStep = checker.checkAccessibility(delta, false);
                } catch (Exception unused) {
                    guardStep = new GuardStep(access, unverified,
                            "\u64cd\u4f5c\u7ed3\u675f\u65f6\u672a\u80fd\u518d\u6b21\u8bfb\u53d6\u670d\u52a1\u72b6\u6001\u3002");
                }
                results.put(access, guardStep);
            }
        }
        // Notification access may only show up as granted after a second read.
        InstallItem notifications = InstallItem.NOTIFICATIONS;
        GuardStep notificationStep = (GuardStep) results.get(notifications);
        VerifyStatus notificationStatus = notificationStep != null ? notificationStep.status : null;
        // The retry result replaces the earlier step only when it is VERIFIED. Any other result,
        // or a thrown exception, keeps the first reading.
        if (base && stopReason == null && SetsKt.setOf(new VerifyStatus[]{unverified, VerifyStatus.FAILED}).contains(notificationStatus)) {
            Object outcome;
            try {
                probe.invoke();
                outcome = checker.checkNotificationAccess(delta, false);
            } catch (Throwable e) {
                outcome = new Result.Failure(e);
            }
            GuardStep retried = (GuardStep) (outcome instanceof Result.Failure ? null : outcome);
            if ((retried != null ? retried.status : null) == verified) {
                results.put(notifications, retried);
            }
        }
        // Steps come out in ENTRIES order, not processing order. Each entry must have a result, or
        // getValue throws.
        int capacity = CollectionsKt.collectionSizeOrDefault(allItems, 10);
        ArrayList steps = new ArrayList<>(capacity);
        Iterator entries = allItems.iterator();
        while (entries.hasNext()) {
            steps.add((GuardStep) MapsKt.getValue(results, (InstallItem) entries.next()));
        }
        String model = channel.model;
        int userId = channel.user;
        GuardReport result = new GuardReport(model, previous, userId, delta, steps);
        Object refreshed;
        try {
            // A failed final read is swallowed and counts as no usable state.
            refreshed = guard.readDeviceState();
        } catch (Throwable e) {
            refreshed = new Result.Failure(e);
        }
        ScreenState latest = (ScreenState) (refreshed instanceof Result.Failure ? null : refreshed);
        // The fresh state is forwarded only when deviceId, user and this package's installed entry
        // all pass the P.f_2.a check against modelRef. Otherwise null goes to UpdateTask.
        ScreenState unchanged = latest != null && P.f_2.a(latest.deviceId, modelRef.deviceId) && latest.user == modelRef.user && P.f_2.a(latest.installed.get(packageName), modelRef.installed.get(packageName)) ? latest : null;
        postToMain(new UpdateTask(this, result, unchanged, 5));
    }

    /**
     * Resets the per-install data while keeping the connection. The return value of delete is
     * ignored, and pendingFile is cleared either way.
     */
    public final void clearSession() {
        ReadyApk pending = this.pendingFile;
        if (pending != null) {
            File file = pending.file;
            if (file != null) {
                file.delete();
            }
        }
        this.pendingFile = null;
        this.ready = false;
        this.selector = null;
        this.deviceInfo = null;
    }

    /**
     * The shell is closed on any connect failure before the throwable is inspected. On wireless,
     * a PairingException is passed on unchanged. A new one keeps the original throwable as its cause.
     */
    public final ConnectionConfig connect(Endpoint address, ConnectionMode transport) throws IOException {
        try {
            ConnectionConfig shell = new ConnectionConfig(this.context);
            try {
                // On success the open shell is handed to the caller, who then has to close it.
                shell.connect(address.host, address.port);
                return shell;
            } catch (Throwable throwable) {
                shell.close();
                // Report a TLS handshake failure anywhere in the cause chain as an incomplete wireless pairing.
                if (transport == ConnectionMode.WIRELESS && !(throwable instanceof pairing.PairingException)) {
                    Sequence causes = SequenceSource.from(throwable, new ResultMapper(19));
                    Iterator causeIterator = causes.iterator();
                    while (causeIterator.hasNext()) {
                        if ((Throwable) causeIterator.next() instanceof SSLHandshakeException) {
                            Throwable handshakeFailure = new pairing.PairingException("\u65e0\u7ebf\u8c03\u8bd5\u63e1\u624b\u672a\u5b8c\u6210");
                            handshakeFailure.initCause(throwable);
                            throw handshakeFailure;
                        }
                    }
                }
                // Reached for non-wireless transports, for PairingExceptions, and when no
                // handshake error is in the chain. The original throwable goes on unchanged.
                throw throwable;
            }
        } catch (Throwable thrown) {
            // Also catches exceptions from the ConnectionConfig constructor. sneakyThrow rethrows
            // any throwable, checked or not, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Ignored while a task is running. Otherwise it drops the session, queues a close of the old
     * connection and returns the wizard to DISCOVER. edition, mode and lastDevice are kept.
     */
    public final void disconnect() {
        if (this.progressText != null) {
            return;
        }
        this.clearSession();
        final ConnectionConfig previous = this.connection;
        // Closing runs on the executor after any work queued before it, while the fields below are
        // cleared at once on the calling thread.
        this.executor.execute(new CloseTask(previous, 1));
        this.connection = null;
        this.profile = null;
        this.state = null;
        this.device = null;
        this.recommendation = null;
        this.report = null;
        this.currentScreen = WizardStep.DISCOVER;
        this.lastError = null;
        final Function0 task = this.task;
        if (task != null) {
            // The listener is called last, so it sees the fully reset fields.
            task.invoke();
        }
    }

    /**
     * True only when a state has been read and the current connection reports itself as connected.
     */
    public final boolean isConnected() {
        if (this.state != null) {
            ConnectionConfig connection = this.connection;
            if (connection != null && connection.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing host becomes "" and a missing port becomes "0" before parsing. Any throwable from
     * parseLanAddress is turned into null, which makes the constructor stay on DISCOVER.
     */
    public final Endpoint loadSavedDevice() {
        final SharedPreferences prefs = this.prefs;
        Object obj3;
        try {
            String string2 = prefs.getString("host", null);
            obj3 = SecurityKt.parseLanAddress(string2 == null ? "" : string2, String.valueOf(prefs.getInt("port", 0)));
        } catch (Throwable e) {
            obj3 = new Result.Failure(e);
        }
        return (Endpoint) (!(obj3 instanceof Result.Failure) ? obj3 : null);
    }

    /**
     * Returns an (edition, reason) pair, or null when there is no state, no selector, or no
     * edition that fits. Rules in order: an installed edition that is available (in
     * ConnectionOrderComparator order), then LITE for API below 21, then LITE for low or small
     * memory, then GUARD, then STANDARD, then the first available edition. A null from
     * matchEdition falls through to the next rule.
     */
    public final Pair recommendEdition() {
        ScreenState current = this.state;
        Object match = null;
        if (current != null) {
            ArrayList installedEditions = new ArrayList<>();
            for (InstalledPackage installedPackage : (Iterable<InstalledPackage>) current.installed.values()) {
                ApkIdentity identity = installedPackage.identity;
                Edition edition;
                if (identity != null) {
                    edition = identity.edition;
                } else {
                    edition = null;
                }
                if (edition != null) {
                    installedEditions.add(edition);
                }
            }
            Iterable sortedEditions = CollectionsKt.sortedWith(installedEditions, new ConnectionOrderComparator(current));
            TvProfile profile = this.selector;
            if (profile != null) {
                TvRelease release = this.deviceInfo;
                int api = profile.api;
                EnumEntries allEditions = Edition.ENTRIES;
                ArrayList available = new ArrayList<>();
                Iterator editionIterator = allEditions.iterator();
                while (editionIterator.hasNext()) {
                    Object element = editionIterator.next();
                    Edition candidate = (Edition) element;
                    // && binds tighter than ||, so a candidate is skipped when a known release
                    // lacks its package, or when the API level is below what apiLevelFor requires.
                    // With no release, only the API test applies.
                    if (release != null && !release.packages.containsKey(candidate) || api < TvProfile.apiLevelFor(candidate, release)) {
                        continue;
                    }
                    available.add(element);
                }
                if (!available.isEmpty()) {
                    for (Object element : sortedEditions) {
                        if (available.contains((Edition) element)) {
                            match = element;
                            break;
                        }
                    }
                    Edition installedMatch = (Edition) match;
                    if (installedMatch != null) {
                        return new Pair(installedMatch,
                                "\u4f18\u5148\u5347\u7ea7\u7535\u89c6\u4e0a\u5df2\u5b89\u88c5\u7684\u7248\u522b\uff0c\u53ef\u4fdd\u7559\u539f\u6765\u7684\u8bbe\u7f6e\u3002");
                    }
                    if (api < 21) {
                        Pair analysis = TvProfile.matchEdition(available, Edition.LITE,
                                "\u6b64\u7535\u89c6\u7684 Android \u7248\u672c\u8f83\u65e9\uff0c\u4f18\u5148\u4f7f\u7528 Lite\u3002");
                        if (analysis != null) {
                            return analysis;
                        }
                    }
                    Long memoryMiB = profile.memoryMiB;
                    // For example, memoryMiB 1024 tries LITE, while 2048 with lowRam false skips
                    // this rule.
                    if (profile.lowRam || (memoryMiB != null && memoryMiB <= 1536L)) {
                        Pair analysis = TvProfile.matchEdition(available, Edition.LITE,
                                "\u7535\u89c6\u62a5\u544a\u7684\u5185\u5b58\u8f83\u5c0f\uff0c\u5efa\u8bae\u4f7f\u7528\u5360\u7528\u66f4\u4f4e\u7684 Lite\u3002");
                        if (analysis != null) {
                            return analysis;
                        }
                    }
                    // Needs homeSettings to pass the P.f_2.a check against FALSE and
                    // accessibilitySettings to pass it against TRUE.
                    if (P.f_2.a(profile.homeSettings, Boolean.FALSE) && P.f_2.a(profile.accessibilitySettings, Boolean.TRUE)) {
                        Pair analysis = TvProfile.matchEdition(available, Edition.GUARD,
                                "\u7535\u89c6\u6709\u65e0\u969c\u788d\u8bbe\u7f6e\u5165\u53e3\uff0c\u672a\u627e\u5230\u9ed8\u8ba4\u684c\u9762\u8bbe\u7f6e\u5165\u53e3\uff0c\u5efa\u8bae\u5c1d\u8bd5\u5b88\u62a4\u7248\u3002");
                        if (analysis != null) {
                            return analysis;
                        }
                    }
                    Pair analysis = TvProfile.matchEdition(available, Edition.STANDARD,
                            "\u6807\u51c6\u7248\u652f\u6301\u7cfb\u7edf\u9ed8\u8ba4\u684c\u9762\uff0c\u4e5f\u4fdd\u7559\u53ef\u9009\u5b88\u62a4\uff1b\u80fd\u5426\u63a5\u7ba1 Home \u952e\u7531\u7535\u89c6\u7cfb\u7edf\u51b3\u5b9a\u3002");
                    if (analysis == null) {
                        // available is non-empty here, so first does not throw.
                        Object first = CollectionsKt.first(available);
                        return new Pair(first,
                                "\u6b64\u7248\u7b26\u5408\u5f53\u524d\u6b63\u5f0f\u6e05\u5355\u548c\u7535\u89c6\u7cfb\u7edf\u7248\u672c\u3002");
                    }
                    return analysis;
                }
            }
        }
        return null;
    }

    /**
     * Returns normally if any network, including the active one, has a Wi-Fi or Ethernet
     * transport. No networks, or none with those transports, ends in an IllegalArgumentException.
     */
    public final void requireWifi() {
        final ConnectivityManager manager = this.context.getSystemService(ConnectivityManager.class);
        final Network[] allNetworks = manager.getAllNetworks();
        final List networks = ArraysKt.toList(allNetworks);
        final Network activeNetwork = manager.getActiveNetwork();
        // The active network is added in case getAllNetworks omits it, and distinct removes the
        // duplicate when it does not.
        final Iterable candidates = CollectionsKt.distinct(CollectionsKt.plus(networks, activeNetwork != null ? SecurityUtils.singletonListOf(activeNetwork) : CollectionsKt.emptyList()));
        final ArrayList list = new ArrayList<>();
        for (final Network network : (Iterable<Network>) candidates) {
            final NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                list.add(networkCapabilities);
            }
        }
        if (!list.isEmpty()) {
            int size = list.size();
            int i = 0;
            while (i < size) {
                final NetworkCapabilities networkCapabilities2 = (NetworkCapabilities) list.get(i);
                i++;
                // 1 = Wi-Fi, 3 = Ethernet
                if (networkCapabilities2.hasTransport(1) || networkCapabilities2.hasTransport(3)) {
                    return;
                }
            }
        }
        throw new IllegalArgumentException("\u8bf7\u5148\u628a\u624b\u673a\u8fde\u63a5\u5230\u7535\u89c6\u6240\u5728\u7684\u5bb6\u5ead Wi-Fi");
    }

    /**
     * Needs a read state and no running task. The screen is set to INSTALL before startTask, so it
     * changes even if startTask declines because cancelled is set.
     */
    public final void readConfig() {
        final ScreenState state = this.state;
        if (state == null) {
            return;
        }
        if (this.progressText != null) {
            return;
        }
        this.clearSession();
        this.currentScreen = WizardStep.INSTALL;
        this.startTask("\u6b63\u5728\u8bfb\u53d6\u7535\u89c6\u914d\u7f6e", new StateVerifyTask(this, state, 1));
    }

    /**
     * Can be called from the executor thread, because the text reaches the UI through postToMain.
     */
    public final void showProgress(final String text) {
        this.postToMain(new StatusUpdate(this, text, 2));
    }

    /**
     * GUARD selects GUARD mode; every other edition resets the mode to DEFAULT.
     */
    public final void setEdition(final Edition edition) {
        this.edition = edition;
        SetupMode mode;
        if (edition == Edition.GUARD) {
            mode = SetupMode.GUARD;
        }
        else {
            mode = SetupMode.DEFAULT;
        }
        this.mode = mode;
    }

    public final void postToMain(final Function0 action) {
        // The argument order differs from the TaskRunner built in startTask, so the two calls use
        // different constructors.
        TaskRunner runner = new TaskRunner(this, action);
        this.mainHandler.post(runner);
    }

    /**
     * When the controller is busy or cancelled, the action is dropped with no error. Otherwise the
     * busy text is set and earlier errors are cleared, then the listener is told before the action
     * is queued, so the UI can show progress first. progressText is not cleared here.
     */
    public final void startTask(final String progressText, final Function0 action) {
        if (this.progressText == null && !this.cancelled.get()) {
            this.progressText = progressText;
            this.lastError = null;
            this.loading = false;
            this.queued = null;
            final Function0 task = this.task;
            if (task != null) {
                task.invoke();
            }
            TaskRunner runner = new TaskRunner(action, this);
            this.executor.execute(runner);
        }
    }

    /**
     * The cast to T is erased at runtime, so the throwable is thrown as it is. The declared
     * RuntimeException return is never produced.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

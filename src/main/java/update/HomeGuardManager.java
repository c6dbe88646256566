/*
 * Drives an Android TV through a remote shell to read its state, install an edition's APK and make
 * that edition the default HOME. readDeviceState builds a ScreenState snapshot from many shell
 * commands. setAsHome and installPackage first call refreshState and compare the fresh snapshot
 * with the caller's earlier one, so they refuse to act on a device that changed. identifyPackage
 * fills a local temp file through shell.sync, inspects it and caches verified results in
 * identityCache, which installPackage clears after a successful install. Most helpers run commands
 * through execCommand, which turns a failed or error-flagged reply into null.
 */
package update;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.security2.SecurityUtils;
import app.security.SecurityKt;
import app.security.AppOpsUtil;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.sequences.SequencesKt;
import kotlin.collections.SetsKt;
import app.io.ResultMapper;
import kotlin.collections.CollectionsKt;
import text.MatcherMatchResult;

/**
 * All fields are final. identityCache is the only mutable in-memory state, and prefs holds the
 * first stock HOME seen for each derived TV id.
 */
public final class HomeGuardManager {

    public final Context context;
    public final ConnectionConfig shell;
    public final ApkVerifier packageReader;
    /**
     * Private preferences file that maps a derived TV id to the stock HOME component first seen on
     * that TV; only readDeviceState writes it.
     */
    public final SharedPreferences prefs;

    // Installed-package identity cache. Key: user:packageName:apk path
    public final LinkedHashMap<String, InstalledPackage> identityCache;

    // ── Constants ────────────────────────────────────────────────────────────
    public final String mainAction;
    /**
     * Together with mainAction, this forms the intent query (-a MAIN -c HOME) that
     * queryHomeActivities sends.
     */
    public final String homeCategory;

    /**
     * The ApkVerifier and the preferences are created once here; identityCache starts empty and
     * fills lazily through identifyPackage.
     */
    public HomeGuardManager(Context context, ConnectionConfig shell) {
        this.context = context;
        this.shell = shell;
        this.packageReader = new ApkVerifier(context);
        this.prefs = context.getSharedPreferences("original-homes", Context.MODE_PRIVATE);
        identityCache = new LinkedHashMap<>();
        mainAction = "android.intent.action.MAIN";
        homeCategory = "android.intent.category.HOME";
    }

    // ── Public API ───────────────────────────────────────────────────────────

    /** Checks whether the given settings action resolves to an activity; null when no command could tell. */
    public static final Boolean resolvesActivity(HomeGuardManager manager, ScreenState state, String action) {
        // Tries the 'cmd package' prefix first and 'pm' second, appending the resolve-activity
        // arguments to each. A trimmed reply of 'No activity found' answers false at once. A
        // successful reply that names something accepted by ComponentUtil.isRestrictedPackage
        // answers true. Any other reply moves on to the next prefix, and null means neither prefix
        // decided.
        for (List cmd : (List<List>) CollectionsKt.listOf(new List[]{CollectionsKt.listOf(new String[]{"cmd", "package"}), SecurityUtils.singletonListOf("pm")})) {
            String[] argArray = (String[]) CollectionsKt.plus(cmd, CollectionsKt.listOf(new String[]{
                    "resolve-activity", "--brief", "--user", String.valueOf(state.user), "-a", action
            })).toArray(new String[0]);
            Reply out = manager.shell.exec(argArray);
            String text = out.text;
            String t = StringsKt.trim(text).toString();
            if (t != null && t.equalsIgnoreCase("No activity found")) return Boolean.FALSE;
            // A nonzero exit or error-flagged text is not read as a negative answer; the loop just
            // tries the next command form.
            if (out.code == 0 && !AppOpsUtil.hasErrorOutput(text)) {
                LinkedHashSet restricted = ComponentUtil.extractNames(text);
                if (!restricted.isEmpty()) {
                    Iterator it = restricted.iterator();
                    while (it.hasNext()) if (ComponentUtil.isRestrictedPackage((String) it.next())) return Boolean.TRUE;
                }
            }
        }
        return null;
    }

    /**
     * Throws IllegalStateException when P.f_2.a rejects the target package's entries from the two
     * snapshots. A package that is absent from a snapshot contributes null to the pair.
     */
    public static void ensureUnchanged(ScreenState before, ScreenState now, Edition target) {
        if (!P.f_2.a(before.installed.get(target.packageName), now.installed.get(target.packageName))) throw new IllegalStateException("\u7535\u89c6\u4e0a\u7684 CyteBex \u5df2\u53d8\u5316\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u65b0\u786e\u8ba4");
    }

    /**
     * Throws unless the snapshot holds the target package with an identity whose edition is
     * exactly target. A missing package, or a null identity from a failed check in
     * identifyPackage, yields null here, which can never equal an Edition constant.
     */
    public static void ensureInstalledVersion(ScreenState state, Edition target) {
        InstalledPackage installed = (InstalledPackage) state.installed.get(target.packageName);
        ApkIdentity identity = installed == null ? null : installed.identity;
        if ((identity == null ? null : identity.edition) != target) throw new IllegalStateException("\u6240\u9009\u7248\u522b\u672a\u5b89\u88c5\u6216\u7b7e\u540d\u65e0\u6cd5\u786e\u8ba4");
    }

    /** Re-reads the device state and checks that the device and TV user are unchanged. */
    public final ScreenState refreshState(ScreenState before) throws IOException, NoSuchAlgorithmException {
        ScreenState current = readDeviceState();
        // Throws if the user number differs or if the tvId or model pair fails P.f_2.a. The new
        // snapshot is returned so callers act on fresh data.
        if (current.user != before.user
                || !P.f_2.a(current.tvId, before.tvId)
                || !P.f_2.a(current.model, before.model)) {
            throw new IllegalStateException("\u5f53\u524d\u8bbe\u5907\u6216\u7535\u89c6\u7528\u6237\u5df2\u7ecf\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4");
        }
        return current;
    }

    /** Makes the given edition the default HOME and describes the result. */
    public final String setAsHome(ScreenState before, Edition e) throws IOException, NoSuchAlgorithmException {
        // The order matters: refresh, then ensureUnchanged against the caller's snapshot, then
        // ensureInstalledVersion. This way HOME is never switched to a package that changed, or
        // lost its verified identity, since the caller's snapshot was taken.
        ScreenState planned = refreshState(before);
        int user = planned.user; ensureUnchanged(before, planned, e); ensureInstalledVersion(planned, e);
        String component = e.homeComponent();
        // A null homeComponent means the edition offers no HOME activity; this case is reported as
        // IOException, not IllegalStateException.
        if (component == null) throw new IOException("\u5b88\u62a4\u7248\u4f7f\u7528\u65e0\u969c\u788d\u5b88\u62a4");
        // The component must be one of the HOME activities the firmware lists for this user, taken
        // from the query-activities result in readDeviceState.
        if (!planned.candidates.contains(component)) throw new IllegalStateException("\u6b64\u56fa\u4ef6\u6ca1\u6709\u628a\u8be5\u7248 CyteBex \u5217\u4e3a\u53ef\u9009\u684c\u9762");
        // set-home-activity runs only when the resolved HOME differs. Its own reply is ignored
        // because the outcome is checked next.
        if (!P.f_2.a(planned.home, component)) {
            shell.exec("cmd","package","set-home-activity","--user", String.valueOf(user), component);
        }
        // Success means HOME re-resolves to exactly one component and that component is the
        // target. Otherwise the fallbacks run in order: on API 29+, a HOME role holder equal to
        // the package gives a partial-success message; then an openable HOME_SETTINGS screen asks
        // the user to choose on the TV; finally a manual-setup message is returned.
        if (P.f_2.a(CollectionsKt.singleOrNull(queryHomeActivities(user, true)), component)) {
            return "\u5df2\u6838\u5b9e\u7cfb\u7edf\u9ed8\u8ba4\u684c\u9762\u4e3a " + e.label + "\uff0c\u53ef\u7528\u9065\u63a7\u5668\u6309 Home \u4f53\u9a8c";
        }
        if (planned.api >= 29 && P.f_2.a(getHomeRoleHolder(user), e.packageName)) {
            return "\u7cfb\u7edf\u5df2\u628a\u684c\u9762\u89d2\u8272\u5206\u7ed9 CyteBex\uff0c\u4f46 Home \u4ecd\u6307\u5411\u5176\u4ed6\u684c\u9762\u3002\u53ef\u8fd4\u56de\u8bbe\u5907\u9875\u5c1d\u8bd5\u684c\u9762\u5b88\u62a4";
        }
        // canStartActivity really launches the settings screen on the TV, so this branch leaves
        // that screen open for the user.
        if (canStartActivity("android.settings.HOME_SETTINGS", user)) return "\u8bf7\u5728\u7535\u89c6\u9009\u62e9 CyteBex\uff0c\u518d\u70b9\u624b\u673a\u4e0a\u7684\u5237\u65b0\u72b6\u6001";
        return "\u7535\u89c6\u672a\u63a5\u53d7\u4fee\u6539\uff0c\u8bf7\u5728\u7535\u89c6\u7cfb\u7edf\u8bbe\u7f6e\u7684\u9ed8\u8ba4\u5e94\u7528\u4e2d\u624b\u52a8\u9009\u62e9\u684c\u9762";
    }

    /**
     * Classifies an edition's accessibility service. A null setting gives UNKNOWN. A service
     * missing from the enabled list, or accessibility_enabled of "0", gives OFF. Any value other
     * than "1" gives UNKNOWN. Only after these checks are dumps read: the accessibility dump's
     * bound-services list is tried first, then the activity-services dumps.
     */
    public final ServiceState resolveConnectionState(
            int user,
            Edition target,
            String enabledText,
            String enabled
    ) {
        if (enabledText == null || enabled == null) return ServiceState.UNKNOWN;
        boolean listed = ComponentUtil.containsTarget(enabledText, target.serviceName());
        if (!listed || enabled.equals("0")) return ServiceState.OFF;
        if (!enabled.equals("1")) return ServiceState.UNKNOWN;

        // execCommand yields null on failure. Replacing it with an empty string keeps the parsing
        // below uniform; it then simply finds nothing.
        String output = execCommand("dumpsys", "accessibility");
        if (output == null) output = "";

        String text = output;
        Boolean serviceBound = null;

        // Only a single user scope in the dump can be attributed to the target user.
        boolean multi = SequencesKt.toList(new Regex("(?im)^\\s*User state\\[").findAll(text, 0)).size() > 1;
        // With two or more 'User state[' headers, the bound list cannot be tied to one user, so
        // serviceBound stays null and the service dump decides.
        if (!multi) {
            Pattern targetScope = Pattern.compile("(?im)^\\s*User state\\[\\s*(?:id\\s*=\\s*)?(\\d+)");
            MatcherMatchResult m = SecurityKt.findMatch(targetScope.matcher(text), 0, text);
            String ownerText;
            Integer owner = m != null && (ownerText = m.getGroupValues().get(1)) != null ? StringsKt.toIntOrNull(ownerText) : null;
            // The scope is accepted when the header id equals user, or when no id can be read and
            // user is 0. Example: a header 'User state[id=10' passes for user 10 but fails for
            // user 0, and a dump with no header passes only for user 0.
            if ((owner == null || owner.intValue() == user) && (owner != null || user == 0)) {
                Pattern pat = Pattern.compile("(?im)^\\s*(?:mBoundServices|Bound services)\\s*[:=]\\s*");
                MatcherMatchResult mm = SecurityKt.findMatch(pat.matcher(text), 0, text);
                if (mm != null) {
                    Matcher found = mm.matcher;
                    // rangeUntil(start, end).getLast() + 1 equals found.end(), so tail begins
                    // right after the 'mBoundServices:' or 'Bound services=' label, where the
                    // list's opening bracket is expected.
                    String tail = text.substring(SecurityKt.rangeUntil(found.start(), found.end()).getLast() + 1);
                    Character opening;
                    opening = tail.length() == 0 ? null : tail.charAt(0);
                    if (opening != null) {
                        char o = opening;
                        // Only '[' or '{' opens a list. Any other first character maps to 0, which
                        // leaves serviceBound null.
                        char closing = o == '[' ? ']' : (o == '{' ? '}' : 0);
                        if (closing != 0) {
                            // Only the chosen bracket pair is counted, so nested pairs of the same
                            // kind stay inside the list. Example: tail '[x[y]]z' takes depth
                            // through 1, 2, 1, 0, giving end=5 and inner 'x[y]'.
                            int depth = 0; int end = -1;
                            for (int i = 0; i < tail.length(); i++) {
                                char ch = tail.charAt(i);
                                if (ch == o) depth++;
                                if (ch == closing) {
                                    depth--; if (depth == 0) { end = i; break; }
                                }
                            }
                            // An unclosed list leaves end at -1 and the answer unknown.
                            if (end >= 0) {
                                String inner = tail.substring(1, end);
                                String trimmed = StringsKt.trim(inner).toString();
                                // An empty list means nothing is bound yet, which later gives
                                // PENDING. A non-empty list without the target's service name
                                // leaves serviceBound null, not false.
                                if (trimmed.length() == 0) serviceBound = false;
                                else if (ComponentUtil.extractNames(trimmed).contains(target.serviceName())) serviceBound = true;
                            }
                        }
                    }
                }
            }
        }

        if (P.f_2.a(serviceBound, Boolean.TRUE)) return ServiceState.CONNECTED;
        if (P.f_2.a(serviceBound, Boolean.FALSE)) return ServiceState.PENDING;

        // This is the fallback: the services dump filtered by the target name. Exactly one line
        // must pass ResultMapper(22); none or several make line null and skip straight to the
        // final text test.
        String serviceDump = execCommand("dumpsys", "activity", "services", target.serviceName());
        if (serviceDump == null) serviceDump = "";
        String dump = serviceDump;

        String line = (String) CollectionsKt.singleOrNull(SequencesKt.toList(SequencesKt.filter(StringsKt.lineSequence(dump), new ResultMapper(22))));
        if (line != null) {
            // The chosen line must name the target service and contain the user as the whole word
            // 'u<user>'. For example, u1 matches user 1 but is not found inside u10.
            Pattern userRe = Pattern.compile("\\bu" + user + "\\b");
            if (userRe.matcher(line).find() && ComponentUtil.extractNames(line).contains(target.serviceName())) {
                Iterator<?> records = StringsKt.lineSequence(dump).iterator();
                while (records.hasNext()) {
                    String record = (String) records.next();
                    // Only the first ConnectionRecord line that carries the token CR and the same
                    // user tag is examined; the loop breaks after it whatever the outcome.
                    if (StringsKt.contains(record, "ConnectionRecord{", false)) {
                        Pattern crPat = Pattern.compile("\\bCR\\b");
                        if (crPat.matcher(record).find()) {
                            Pattern userPat = Pattern.compile("\\bu" + user + "\\b");
                            if (userPat.matcher(record).find()) {
                                // For LITE, a 'Client AppBindRecord' line with system/1000
                                // anywhere in the dump counts as connected.
                                if (target == Edition.LITE) {
                                    Iterator<?> clients = StringsKt.lineSequence(dump).iterator();
                                    while (clients.hasNext()) {
                                        String l = (String) clients.next();
                                        if (StringsKt.contains(l, "Client AppBindRecord", false) && StringsKt.contains(l, "system/1000", false)) return ServiceState.CONNECTED;
                                    }
                                }
                                // A second dump for the service itself. Its first line starting
                                // with 'SERVICE ' must carry user=<user>, and then a line starting
                                // with 'Home Guard bound=true resumed=' confirms the connection.
                                String execDump = execCommand("dumpsys", "activity", "service", target.serviceName());
                                if (execDump == null) execDump = "";
                                String execText = execDump;
                                String serviceSection = null;
                                Iterator<?> sections = StringsKt.lineSequence(execText).iterator();
                                while (sections.hasNext()) {
                                    String candidate = (String) sections.next();
                                    if (StringsKt.startsWith(StringsKt.trimStart(candidate).toString(), "SERVICE ", false)) { serviceSection = candidate; break; }
                                }
                                if (serviceSection != null && StringsKt.contains(serviceSection, "user=" + user, false)) {
                                    Iterator<?> serviceLines = StringsKt.lineSequence(execText).iterator();
                                    while (serviceLines.hasNext()) {
                                        if (StringsKt.startsWith(StringsKt.trimStart((String) serviceLines.next()).toString(), "Home Guard bound=true resumed=", false)) return ServiceState.CONNECTED;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Text containing neither '(nothing)' (case-sensitive) nor 'Nothing to dump' (any case)
        // gives UNCONFIRMED; either marker gives PENDING. An empty dump from a failed command
        // contains neither marker, so it also gives UNCONFIRMED.
        if (!StringsKt.contains(dump, "(nothing)", false) && !StringsKt.contains(dump, "Nothing to dump", true)) return ServiceState.UNCONFIRMED;
        return ServiceState.PENDING;
    }

    /** Waits until both the resolved HOME and the foreground activity match the given component. */
    public final boolean waitForForeground(String homeComponent, int user) throws InterruptedException {
        // Polls up to 5 times and sleeps 350 ms between attempts but not after the last, so
        // waiting adds at most 1.4 s on top of command time.
        for (int attempt = 0; attempt < 5; attempt++) {
            // Exactly one resolved HOME is required; zero or several resolve to null, and the
            // attempt cannot succeed.
            String resolvedHome = (String) CollectionsKt.singleOrNull(queryHomeActivities(user, true));

            String out = execCommand("dumpsys", "activity", "activities");
            if (out == null) out = "";
            String outText = out;

            // The top activity is the first line that ResultMapper(23) keeps and ResultMapper(24)
            // maps to non-null. If there is none, the window dump is searched the same way with
            // ResultMapper(25) and (26).
            Iterator activities = SequencesKt.mapNotNull(SequencesKt.filter(StringsKt.lineSequence(outText), new ResultMapper(23)), new ResultMapper(24)).iterator();
            String top = (String) (activities.hasNext() ? activities.next() : null);

            if (top == null) {
                String w = execCommand("dumpsys", "window", "windows");
                if (w == null) w = "";
                String wText = w;

                Iterator windows = SequencesKt.mapNotNull(SequencesKt.filter(StringsKt.lineSequence(wText), new ResultMapper(25)), new ResultMapper(26)).iterator();
                top = (String) (windows.hasNext() ? windows.next() : null);
            }
            String activeHome = top;

            // Only package names are compared for the foreground: the text before the first '/',
            // or the whole string when there is none. Example: home 'pkg/.Main' and top
            // 'pkg/.Other' match.
            if (P.f_2.a(resolvedHome, homeComponent)) {
                String activePackage = activeHome != null ? StringsKt.substringBefore(activeHome, '/', activeHome) : null;
                if (P.f_2.a(activePackage, StringsKt.substringBefore(homeComponent, '/', homeComponent))) return true;
            }
            if (attempt < 4) Thread.sleep(350L);
        }
        return false;
    }

    /**
     * Builds a ScreenState in a fixed order: user, TV id, model, API level, TV check, HOME
     * candidates, stock candidates, stored original HOME, installed editions and their service
     * states. It throws IOException when the SDK level is unreadable and IllegalStateException
     * when the device does not present itself as a TV.
     */
    public final ScreenState readDeviceState() throws IOException, NoSuchAlgorithmException {
        int user0 = getCurrentUser();
        // Derive a TV id from the Android ID, the user and the model.
        String androidId = execCommand("settings", "--user", String.valueOf(user0), "get", "secure", "android_id");
        if (androidId == null) androidId = "";
        // The id must be 8 to 32 hex digits, must not be all zeros and must not be the one listed
        // value. Otherwise tvId stays null, and prefs is neither read nor written for this device.
        Pattern sha256Hex = Pattern.compile("[a-fA-F0-9]{8,32}"); String tvId = null;
        if (sha256Hex.matcher(androidId).matches() && !androidId.chars().allMatch(ch -> ch == '0') && !androidId.equals("9774d56d682e549c")) {
            String idModel = execCommand("getprop", "ro.product.model");
            // The hash input joins a fixed prefix, the Android ID, the user and the model with
            // '/', so one TV yields a different id for each user. A failed model read hashes as an
            // empty model.
            byte[] bytes = ("halo-home-v1/" + androidId + "/" + user0 + "/" + (idModel == null ? "" : idModel)).getBytes(kotlin.text.Charsets.UTF_8);
            tvId = SecurityKt.sha256Hex(bytes);
        }
        // A blank model is replaced by a fixed label in the snapshot, while the id hash above uses
        // the raw reply.
        String model = execCommand("getprop", "ro.product.model"); if (model == null) model = ""; String storedModel = StringsKt.isBlank(model) ? "Android \u7535\u89c6" : model;
        String sdkText = execCommand("getprop", "ro.build.version.sdk");
        Integer sdk = sdkText == null ? null : StringsKt.toIntOrNull(sdkText);
        if (sdk == null) throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u7535\u89c6\u7cfb\u7edf\u7248\u672c");
        int api = sdk;
        String featureDump = execCommand("pm", "list", "features");
        if (featureDump == null) featureDump = "";
        // The device counts as a TV if pm reports the leanback or television feature, or failing
        // that, if any comma-separated token of ro.build.characteristics equals tv or television
        // ignoring case. For example, 'tv,nosdcard' passes.
        if (!StringsKt.contains(featureDump, "feature:android.software.leanback", false) && !StringsKt.contains(featureDump, "feature:android.hardware.type.television", false)) {
            String characteristicsDump = execCommand("getprop", "ro.build.characteristics");
            if (characteristicsDump == null) characteristicsDump = "";
            String characteristics = characteristicsDump;

            boolean hasTvCharacteristic = false;
            for (Object token : (Iterable) SecurityKt.split(characteristics, new char[]{','})) {
                Set tvTokens = SetsKt.setOf(new String[]{"tv", "television"});
                if (tvTokens.contains(((String) token).toLowerCase(Locale.ROOT))) { hasTvCharacteristic = true; break; }
            }
            if (!hasTvCharacteristic) throw new IllegalStateException("\u5df2\u8fde\u63a5\u7684\u8bbe\u5907\u6ca1\u6709\u62a5\u544a Android TV \u8eab\u4efd\uff0c\u8bf7\u9009\u62e9\u7535\u89c6\u6216\u7535\u89c6\u76d2\u5b50");
        }
        // candidates holds every HOME activity. home is the single resolved one, or null when none
        // or several resolve.
        Set candidates = queryHomeActivities(user0, false);
        String home = (String) CollectionsKt.singleOrNull(queryHomeActivities(user0, true));
        // System packages of this user, without the known CyteBex editions.
        String systemList = execCommand("pm", "list", "packages", "-s", "--user", String.valueOf(user0));
        ArrayList<String> packageLines = new ArrayList<>();
        for (Object line : (Iterable) SequencesKt.toList(StringsKt.lineSequence(systemList != null ? systemList : ""))) {
            if (StringsKt.startsWith((String) line, "package:", false)) packageLines.add((String) line);
        }
        ArrayList<String> entries = new ArrayList<>();
        for (String line : packageLines) entries.add(StringsKt.trim(StringsKt.removePrefix(line, "package:")).toString());
        Set systemPackages = CollectionsKt.toSet(entries);
        ArrayList<String> stock = new ArrayList<>();
        // A candidate is stock when its package is a system package for this user and is not in
        // Edition.knownPackages.
        for (Object candidate : candidates) {
            String pkg = StringsKt.substringBefore((String) candidate, '/', (String) candidate);
            if (systemPackages.contains(pkg) && !Edition.knownPackages.contains(pkg)) stock.add((String) candidate);
        }
        Set stockCandidates = CollectionsKt.toSet(stock);
        String store = tvId; String originalHome = store == null ? null : prefs.getString(store, null);
        // The first stock HOME seen for each tvId is written synchronously with commit() and never
        // overwritten here, so later runs still know it after HOME has been switched.
        if (store != null && originalHome == null && home != null && stockCandidates.contains(home)) {
            // Persist the first observed stock HOME before it can be replaced.
            prefs.edit().putString(store, home).commit();
        }
        ArrayList<InstalledPackage> found = new ArrayList<>();
        // identifyPackage returns null only for packages not listed for the user. Others are kept
        // even when their identity is null, so installed may hold unverified entries.
        for (Object pkg : (Iterable) Edition.knownPackages) {
            InstalledPackage installedPackage = identifyPackage(user0, api, (String) pkg);
            if (installedPackage != null) found.add(installedPackage);
        }
        LinkedHashMap<String, InstalledPackage> installed = new LinkedHashMap<>();
        for (InstalledPackage installedPackage : found) installed.put(installedPackage.pkg, installedPackage);
        String enabledAta = getSecureSetting("enabled_accessibility_services", user0);
        String a11yEnabled = getSecureSetting("accessibility_enabled", user0);
        ArrayList<Edition> editions = new ArrayList<>();
        // Only entries with a verified identity contribute an edition, so guards gets a state only
        // for those editions.
        for (InstalledPackage installed2 : installed.values()) {
            Edition edition = installed2.identity == null ? null : installed2.identity.edition;
            if (edition != null) editions.add(edition);
        }
        LinkedHashMap<Edition, ServiceState> guards = new LinkedHashMap<>();
        for (Edition edition : editions) guards.put(edition, resolveConnectionState(user0, edition, enabledAta, a11yEnabled));
        String role = api >= 29 ? getHomeRoleHolder(user0) : null;
        // effectiveHome prefers the stored original. Without one, it uses the current HOME only if
        // that HOME is stock; otherwise it is null.
        String effectiveHome = originalHome == null ? (home != null && stockCandidates.contains(home) ? home : null) : originalHome;
        return new ScreenState(store, user0, storedModel, api, home, role, candidates, stockCandidates, effectiveHome, installed, guards);
    }

    /**
     * Every refusal throws; a plain message is returned only when the package was already
     * installed or the install is verified. Before any transfer it checks, in order: the snapshot
     * is unchanged, the installed identity is known, the version is not a downgrade, the file is
     * not already installed, an edition switch is allowed, the device is compatible, and the local
     * file hash still matches.
     */
    public final String installPackage(ScreenState before, ReadyApk apk, ActionRunner runner) throws IOException, InterruptedException, NoSuchAlgorithmException {
        try {
            File src = apk.file; String expectedHash = apk.sha256; ApkIdentity incoming = apk.app; String incomingVersion = incoming.version; Edition target = incoming.edition;
            ScreenState current = refreshState(before);
            int api = current.api, user = current.user;
            ensureUnchanged(before, current, target);
            String label = target.label; InstalledPackage installed = (InstalledPackage) current.installed.get(target.packageName);
            if (installed != null && installed.identity == null) throw new IllegalStateException("\u540c\u5305\u540d\u5e94\u7528\u7684\u8eab\u4efd\u65e0\u6cd5\u786e\u8ba4\uff0c\u5df2\u505c\u6b62\u5b89\u88c5");
            // A missing package counts as version code 0, so any incoming code passes. Equal codes
            // also pass, and only a lower incoming code is refused.
            long installedCode = installed != null && installed.identity != null ? installed.identity.code : 0L;
            if (installedCode > incoming.code) throw new IllegalStateException("\u7535\u89c6\u4e0a\u7684\u7248\u672c\u66f4\u65b0\uff0c\u5df2\u4fdd\u7559\u73b0\u6709\u7248\u672c");
            // Returns early without touching the TV when both the installed identity and the
            // sha256 pass P.f_2.a against the incoming values.
            if (P.f_2.a(installed == null ? null : installed.identity, incoming) && P.f_2.a(installed.sha256, expectedHash)) return "\u7535\u89c6\u4e0a\u5df2\u5b89\u88c5\u540c\u4e00\u4efd " + label + " " + incomingVersion;
            // Switching edition under the same package name is blocked while that package is the
            // resolved HOME or the HOME role holder. It is also blocked while the installed
            // edition's guard state is anything but OFF, and a missing state counts as not OFF.
            if (installed != null && installed.identity != null && installed.identity.edition != target) {
                String home = current.home == null ? null : StringsKt.substringBefore(current.home, '/', current.home);
                if (P.f_2.a(home, target.packageName) || P.f_2.a(current.role, target.packageName) || current.guards.get(installed.identity.edition) != ServiceState.OFF) throw new IOException("\u5207\u6362\u6807\u51c6\u7248\u4e0e\u5b88\u62a4\u7248\u524d\uff0c\u8bf7\u5148\u6062\u590d\u539f\u684c\u9762\u5e76\u5173\u95ed\u5f53\u524d\u5b88\u62a4");
            }
            TvProfile profile = buildProfile(current); profile.requireCompatible(incoming.minSdk, apk.abis);
            // The local file is hashed again right before the transfer, so a file changed after
            // selection is never sent.
            if (!P.f_2.a(SecurityUtils.sha256Hex(src), expectedHash)) throw new IllegalStateException("\u5f85\u5b89\u88c5\u6587\u4ef6\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002");
            // A random UUID file name in /data/local/tmp avoids clashing with other transfers. The
            // finally block removes the file on every path, ignoring any failure.
            String remote = "/data/local/tmp/cytebex-assistant-" + UUID.randomUUID() + ".apk";
            try {
                ProgressTask progress = new ProgressTask(runner, target, 12);
                // Runs a TvSetupTask for remote and src through shell.sync, reporting progress
                // through runner; the install below assumes the file is in place.
                shell.sync("sync:", 160L, new TvSetupTask(shell, remote, src, progress, 0));
                runner.invoke("\u7b49\u5f85\u5b89\u88c5\uff0c\u8bf7\u67e5\u770b\u7535\u89c6\u4e0a\u7684\u7cfb\u7edf\u63d0\u793a");
                // Re-check the TV user and the installed package right before installing.
                if (getCurrentUser() != user || !P.f_2.a(identifyPackage(user, api, target.packageName), installed)) throw new IllegalStateException("\u7535\u89c6\u7528\u6237\u6216\u5df2\u5b89\u88c5\u7684\u5e94\u7528\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4\u3002");
                // Below API 17, no --user flag is passed; otherwise the install is tied to the
                // snapshot user.
                Reply pm = api < 17 ? shell.exec("pm", "install", "-r", remote) : shell.exec("pm", "install", "-r", "--user", String.valueOf(user), remote);
                String out = pm.text;
                boolean success = false;
                // Success needs exit code 0 and a line that trims to exactly 'Success'.
                if (pm.code == 0) {
                    Iterator<?> lines = StringsKt.lineSequence(out).iterator();
                    while (lines.hasNext()) {
                        if (P.f_2.a(StringsKt.trim((String) lines.next()).toString(), "Success")) { success = true; break; }
                    }
                }
                if (success) {
                    // The cache key depends only on user, package and path, which a reinstall need
                    // not change. Clearing the cache forces identifyPackage to inspect the new APK
                    // instead of returning the old entry.
                    identityCache.clear();
                    InstalledPackage installedNow = identifyPackage(user, api, target.packageName);
                    // The install is reported only after the freshly read identity and hash match
                    // the incoming ones; otherwise an error asks for a refresh.
                    if (!P.f_2.a(installedNow == null ? null : installedNow.identity, incoming) || !P.f_2.a(installedNow.sha256, expectedHash)) throw new IllegalStateException("\u5b89\u88c5\u547d\u4ee4\u5df2\u7ed3\u675f\uff0c\u5c1a\u672a\u6838\u5b9e\u76ee\u6807\u7248\u672c\u548c\u6587\u4ef6\uff0c\u8bf7\u5237\u65b0\u3002");
                    return label + " " + incomingVersion + " \u5df2\u5b89\u88c5\uff0c\u7b7e\u540d\u3001\u7248\u672c\u548c\u6587\u4ef6\u5df2\u6838\u5b9e";
                }
                // Failure output is mapped to one of four messages by case-insensitive markers:
                // VERIFICATION_FAILURE or BLOCKED; USER_RESTRICTED or INSTALL_FAILED_ABORTED;
                // INSUFFICIENT_STORAGE; or a generic message with the formatted output appended.
                throw new IllegalStateException(StringsKt.contains(out, "VERIFICATION_FAILURE", true) || StringsKt.contains(out, "BLOCKED", true) ? "\u7535\u89c6\u7cfb\u7edf\u7684\u5b89\u88c5\u6821\u9a8c\u62d2\u7edd\u4e86\u6b64\u5305\uff0c\u8bf7\u67e5\u770b\u7535\u89c6\u5c4f\u5e55\u4e0a\u7684\u539f\u56e0"
                    : (StringsKt.contains(out, "USER_RESTRICTED", true) || StringsKt.contains(out, "INSTALL_FAILED_ABORTED", true)) ? "\u7535\u89c6\u53d6\u6d88\u6216\u9650\u5236\u4e86\u5b89\u88c5\uff0c\u8bf7\u67e5\u770b\u7535\u89c6\u4e0a\u7684\u63d0\u793a"
                    : StringsKt.contains(out, "INSUFFICIENT_STORAGE", true) ? "\u7535\u89c6\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u5728\u7535\u89c6\u4e0a\u6e05\u7406\u7a7a\u95f4\u540e\u91cd\u8bd5" : "\u7535\u89c6\u6ca1\u6709\u5b8c\u6210\u5b89\u88c5" + AppOpsUtil.formatOutput(out));
            } finally { try { shell.exec("rm", "-f", remote); } catch (Throwable t2) { /* cleanup is best effort */ } }
        } catch (Throwable t) {
            // Checked exceptions such as IOException and InterruptedException leave unwrapped,
            // matching the throws clause.
            throw sneakyRethrow(t);
        }
    }

    /**
     * Returns null if the package is not listed for the user. It returns an InstalledPackage with
     * null identity and hash when no usable APK path exists or the checks fail, and a verified one
     * otherwise. Only verified results are cached, so failures are retried on the next call.
     */
    public final InstalledPackage identifyPackage(int user, int api, String packageName) {
        try {
            // List the requested user's packages; user 0 falls back to the plain command.
            String listOutput = execCommand("pm", "list", "packages", "--user", String.valueOf(user), packageName);
            if (listOutput == null) {
                // The fallback without --user runs only for user 0; for any other user, a failed
                // listing throws IOException.
                listOutput = (user == 0) ? execCommand("pm", "list", "packages", packageName) : null;
                if (listOutput == null) throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u7535\u89c6\u7528\u6237\u7684\u5e94\u7528\u5217\u8868");
            }
            boolean listed = false;
            Iterator<?> listLines = StringsKt.lineSequence(listOutput).iterator();
            while (listLines.hasNext()) {
                // The line must be exactly 'package:<name>', so a longer package name that merely
                // contains packageName does not count.
                if (P.f_2.a(StringsKt.trim((String) listLines.next()).toString(), "package:" + packageName)) { listed = true; break; }
            }
            if (!listed) return null;
            String pmPath = execCommand("pm", "path", "--user", String.valueOf(user), packageName);
            if (pmPath == null) {
                pmPath = (user == 0) ? execCommand("pm", "path", packageName) : null;
            }
            // Lines kept by ResultMapper(20) are turned into paths by ResultMapper(21).
            List lines = SequencesKt.toList(SequencesKt.map(SequencesKt.filter(StringsKt.lineSequence(pmPath == null ? "" : pmPath), new ResultMapper(20)), new ResultMapper(21)));
            // Prefer the base APK of a split install.
            String stablePath = null;
            for (Object l : lines) {
                if (((String) l).endsWith("/base.apk")) { stablePath = (String) l; break; }
            }
            // Without a base.apk, exactly one path is required; zero or several paths give null.
            if (stablePath == null) stablePath = (String) CollectionsKt.singleOrNull(lines);
            // A path that does not end in .apk, or that contains '..', is rejected with a null
            // identity, a null path and no hash.
            if (stablePath == null || !stablePath.endsWith(".apk") || StringsKt.contains(stablePath, "..", false))
                return new InstalledPackage(packageName, null, null, null);
            String key = user + ":" + packageName + ":" + stablePath;

            InstalledPackage cached = identityCache.get(key);
            if (cached != null) return cached;
            // The temp copy lives in the app cache directory and is deleted in finally whether
            // inspection succeeds or throws.
            File copy = File.createTempFile("identify-", ".apk", context.getCacheDir());
            try {
                shell.sync("sync:", 100L, new ProgressTask(stablePath, copy, 13));
                ApkIdentity identity;
                try {
                    // If either inspect or signature verification throws, the exception is
                    // swallowed and the identity becomes null.
                    identity = packageReader.inspect(copy);
                    SecurityKt.verifyApkSignature(copy, api);
                } catch (Throwable failure) {
                    identity = null;
                }
                // An identity whose edition names a different package is treated as unverified, so
                // a foreign APK at this path cannot pass as the edition.
                if (identity == null || !identity.edition.packageName.equals(packageName)) identity = null;
                InstalledPackage result = new InstalledPackage(packageName, identity, stablePath,
                        identity == null ? null : SecurityUtils.sha256Hex(copy));
                if (identity != null) identityCache.put(key, result);
                return result;
            } finally { copy.delete(); }
        } catch (Throwable t) {
            throw sneakyRethrow(t);
        }
    }

    public final boolean canStartActivity(String action, int user) {
        // Actually starts the activity on the TV and waits for it (-W). The result is true only
        // with exit 0, no error output and no 'unable to resolve' text in any letter case.
        Reply r = shell.exec("am", "start", "-W", "--user", String.valueOf(user), "-a", action);
        return r.code == 0
                && !AppOpsUtil.hasErrorOutput(r.text)
                && !StringsKt.contains(r.text, "unable to resolve", true);
    }

    public final TvProfile buildProfile(ScreenState s) {
        // Throws if the TV user changed since the snapshot, because the profile must describe the
        // same user that installPackage targets.
        if (getCurrentUser() != s.user) throw new IllegalStateException("\u7535\u89c6\u7528\u6237\u5df2\u5207\u6362\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5\u3002");
        String abiList = execCommand("getprop", "ro.product.cpu.abilist"); if (abiList == null) abiList = "";
        if (StringsKt.isBlank(abiList)) {
            // Without an ABI list, join the two single ABI properties.
            String[] legacyAbis = {
                    execCommand("getprop", "ro.product.cpu.abi"),
                    execCommand("getprop", "ro.product.cpu.abi2")
            };
            ArrayList<String> present = new ArrayList<>();
            for (String abi : legacyAbis) if (abi != null) present.add(abi);
            // Joins whichever of abi and abi2 were read, with no truncation (limit -1). If neither
            // was read, the list is empty and the ABI set below ends up empty.
            abiList = CollectionsKt.joinToString(present, ",", "", "", -1, "...", null);
        }
        Pattern memPat = Pattern.compile("(?m)^MemTotal:\\s+(\\d+)\\s+kB");
        String memInfo = execCommand("cat", "/proc/meminfo"); if (memInfo == null) memInfo = "";
        Long ramMb = null; MatcherMatchResult mem = SecurityKt.findMatch(memPat.matcher(memInfo), 0, memInfo);
        if (mem != null) {
            String kb = mem.getGroupValues().get(1);
            Long kbVal;
            try { kbVal = kb == null ? null : Long.parseLong(kb); } catch (NumberFormatException ex) { kbVal = null; }
            // MemTotal is given in kB and is floored to MB: 2048000 kB gives 2000 MB. A zero or
            // unparsable value gives null.
            if (kbVal != null) { ramMb = kbVal > 0 ? kbVal / 1024 : null; }
        }
        int api = s.api;
        String androidVersion = execCommand("getprop", "ro.build.version.release");
        if (androidVersion != null && StringsKt.isBlank(androidVersion)) androidVersion = null;
        ArrayList<String> abis = new ArrayList<>();
        for (Object abi : (Iterable) SecurityKt.split(abiList, new char[]{','})) abis.add(StringsKt.trim((String) abi).toString());
        ArrayList<String> abiFiltered = new ArrayList<>();
        // Each ABI token must consist of letters, digits, '_' or '-' and must not be 'unknown'.
        // Example: 'arm64-v8a, armeabi-v7a' keeps both tokens after trimming.
        for(String abi : abis) { Pattern abiPat = Pattern.compile("[A-Za-z0-9_-]+"); if (abiPat.matcher(abi).matches() && !abi.equals("unknown")) abiFiltered.add(abi); }
        Set abiSet = CollectionsKt.toSet(abiFiltered);
        String lowRam = execCommand("getprop", "ro.config.low_ram"); boolean lowRamVal = lowRam != null && lowRam.equalsIgnoreCase("true");
        // Each call may return null when neither command form decides, so the profile carries
        // three-state answers.
        Boolean homeSettings = resolvesActivity(this, s, "android.settings.HOME_SETTINGS"); Boolean a11ySettings = resolvesActivity(this, s, "android.settings.ACCESSIBILITY_SETTINGS");
        return new TvProfile(api, androidVersion, abiSet, ramMb, lowRamVal, homeSettings, a11ySettings);
    }

    /**
     * resolvedOnly picks resolve-activity (the current default) over query-activities (all
     * candidates). The method tries 'cmd package' and then 'pm'. A failed command, or an empty
     * result without no-activity text, moves on to the next form, and an empty set is returned
     * when both forms fail.
     */
    public final Set queryHomeActivities(int user, boolean resolvedOnly) {
        List head = resolvedOnly
                ? CollectionsKt.listOf(new String[]{"resolve-activity", "--brief"})
                : CollectionsKt.listOf(new String[]{"query-activities", "--brief", "--components"});

        for (List cmd : (List<List>) CollectionsKt.listOf(new List[]{CollectionsKt.listOf(new String[]{"cmd", "package"}), SecurityUtils.singletonListOf("pm")})) {
            String[] argArray = (String[]) CollectionsKt.plus(CollectionsKt.plus(cmd, head),
                    CollectionsKt.listOf(new String[]{"--user", String.valueOf(user), "-a", mainAction, "-c", homeCategory})
            ).toArray(new String[0]);
            String out = execCommand(argArray);
            if (out == null) continue;

            ArrayList<String> components = new ArrayList<>();
            for (Object name : ComponentUtil.extractNames(out)) {
                // Keeps only names that ComponentUtil.isRestrictedPackage accepts.
                if (ComponentUtil.isRestrictedPackage((String) name)) components.add((String) name);
            }
            Set packages = CollectionsKt.toSet(components);
            // An empty set is trusted only when the output contains 'No activit' in any case,
            // which covers both 'No activity' and 'No activities'.
            if (packages.isEmpty() && !StringsKt.contains(out, "No activit", true)) continue;
            return packages;
        }
        return SetsKt.emptySet();
    }

    public final String execCommand(String... command) {
        Reply reply = shell.exec(command);
        // Null means failure: a nonzero exit or output flagged by AppOpsUtil.hasErrorOutput.
        // Callers then fall back or treat the result as empty.
        return reply.code != 0 || AppOpsUtil.hasErrorOutput(reply.text) ? null : reply.text;
    }

    public final String getHomeRoleHolder(int user) {
        String o = execCommand("cmd", "role", "get-role-holders", "--user", String.valueOf(user), "android.app.role.HOME");
        if (o == null) return null;
        String trimmed = StringsKt.trim(o).toString();
        // treat null/empty and invalid role values uniformly
        if (trimmed == null || !Pattern.compile("[A-Za-z][A-Za-z0-9_.]+").matcher(trimmed).matches()) return null;
        return trimmed;
    }

    public final String getSecureSetting(String namespace, int user) {
        // Returns the raw reply text, or null when execCommand reports failure.
        return execCommand("settings", "--user", String.valueOf(user), "get", "secure", namespace);
    }

    /**
     * Tries am first, then cmd activity. If neither yields an integer, an SDK level of 1 to 16
     * means user 0; otherwise IOException is thrown. A negative user is rejected with
     * IllegalArgumentException.
     */
    public final int getCurrentUser() {
        try {
            String reported = execCommand("am", "get-current-user"); Integer current = reported == null ? null : StringsKt.toIntOrNull(reported);
            if (current == null) {
                String fromCmd = execCommand("cmd", "activity", "get-current-user"); current = fromCmd == null ? null : StringsKt.toIntOrNull(fromCmd);
                if (current == null) {
                    // Without a reported user, SDK levels 1..16 fall back to user 0.
                    String s = execCommand("getprop", "ro.build.version.sdk"); Integer sdk = s == null ? null : StringsKt.toIntOrNull(s);
                    if (sdk != null && 1 <= sdk && sdk <= 16) current = 0;
                    if (current == null) throw new IOException("\u7535\u89c6\u6ca1\u6709\u62a5\u544a\u5f53\u524d\u7528\u6237\uff0c\u65e0\u6cd5\u5b89\u5168\u9009\u62e9\u64cd\u4f5c\u5bf9\u8c61");
                }
            }
            int value = current;
            if (value < 0) throw new IllegalArgumentException("Failed requirement.");
            return value;
        } catch (Throwable t) {
            throw sneakyRethrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable escapes unchanged. The
        // RuntimeException return type only lets callers write 'throw sneakyRethrow(t)'.
        throw (T) thrown;
    }

}

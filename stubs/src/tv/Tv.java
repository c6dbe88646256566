// A stand-in for the TV (not part of the app): the in-memory TV behind the stand-in ADB daemon
// (TvDaemon). It holds the TV's properties, settings, packages, desktop and files and answers the
// shell commands the app reads a TV's state with. It starts as a TV without the TV app; load()
// reads a description (java.util.Properties) over that:
//   prop.<name>=<value>          getprop
//   user=<n>                     the current user
//   secure.<name>=<value>        settings get/put secure (the current user's; see switchUser)
//   features=<a,b>               pm list features
//   system=<a,b>                 system packages
//   package.<name>=<apk file>    an installed app and the APK that pm path names (blank: no APK)
//   homes=<pkg/cls,...>          HOME activities; home=<pkg/cls> the one HOME resolves to
//   actions=<a,b>                settings actions that resolve (android.settings.HOME_SETTINGS ...)
//   memtotal=<kB>                MemTotal of /proc/meminfo
//   refused=<a,b>                commands refused with an "Error:" line (see desktop())
package tv;

import com.android.apksig.apk.ApkUtils;
import com.android.apksig.util.DataSources;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Tv {
    /** getprop's table. */
    public final Map<String, String> props = new ConcurrentHashMap<String, String>();
    /** Files pushed over sync (SEND), by path; RECV reads them. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    public final Map<String, String> secure = new ConcurrentHashMap<String, String>();
    /** Installed apps: their APK's path (its bytes in files). */
    public final Map<String, String> packages = new ConcurrentHashMap<String, String>();
    public final Set<String> features = new LinkedHashSet<String>(Arrays.asList("android.software.leanback"));
    public final Set<String> system = new LinkedHashSet<String>(Arrays.asList("com.example.tvlauncher", "com.android.tv.settings"));
    public final Set<String> homes = new LinkedHashSet<String>(Arrays.asList("com.example.tvlauncher/com.example.tvlauncher.MainActivity"));
    public final Set<String> actions = new LinkedHashSet<String>(Arrays.asList("android.settings.HOME_SETTINGS", "android.settings.ACCESSIBILITY_SETTINGS"));
    public volatile String home = "com.example.tvlauncher/com.example.tvlauncher.MainActivity";
    public volatile int user = 0;
    public volatile String memTotal = "2020500";
    /** Command starts, as state() reads them ("pm uninstall"), that this TV refuses with "Error:". */
    public final Set<String> refused = ConcurrentHashMap.newKeySet();
    /** false: a TV that answers getprop only; every other command is "not found". */
    public volatile boolean stateCommands = true;

    // The app's trailer: "<command> 2>&1; r=$?; echo; echo <PREFIX>$r".
    private static final Pattern TRAILER = Pattern.compile("(?s)(.*?)\\s*2>&1; r=\\$\\?; echo; echo (\\w+)\\$r\\s*");

    public Tv() {
        props.put("ro.product.model", "Stand-in TV");
        props.put("ro.build.version.sdk", "30");
        props.put("ro.build.version.release", "11");
        props.put("ro.build.characteristics", "tv");
        props.put("ro.product.cpu.abilist", "armeabi-v7a,armeabi");
        secure.put("android_id", "5f3c9a7e21b04d18");
    }

    /** Reads a description (see the top of this file) over what this TV holds. */
    public void load(File description) throws IOException {
        Properties d = new Properties();
        try (Reader in = new FileReader(description)) {
            d.load(in);
        }
        for (String key : d.stringPropertyNames()) {
            String value = d.getProperty(key).trim();
            if (key.startsWith("prop.")) props.put(key.substring(5), value);
            else if (key.startsWith("secure.")) secure.put(key.substring(7), value);
            else if (key.startsWith("package.")) install(key.substring(8), value.isEmpty() ? new byte[0] : Files.readAllBytes(relative(description, value).toPath()));
            else if (key.equals("user")) user = Integer.parseInt(value);
            else if (key.equals("home")) home = value.isEmpty() ? null : value;
            else if (key.equals("memtotal")) memTotal = value;
            else if (key.equals("refused")) replace(refused, value);
            else if (key.equals("features")) replace(features, value);
            else if (key.equals("system")) replace(system, value);
            else if (key.equals("homes")) replace(homes, value);
            else if (key.equals("actions")) replace(actions, value);
        }
    }

    /** A file named in the description: a relative name is taken from the description's folder. */
    private static File relative(File description, String name) {
        File file = new File(name);
        return file.isAbsolute() ? file : new File(description.getAbsoluteFile().getParentFile(), name);
    }

    private static void replace(Set<String> set, String list) {
        set.clear();
        for (String item : list.split(",")) if (!item.trim().isEmpty()) set.add(item.trim());
    }

    /** An installed app, as pm install leaves it: its APK at /data/app/<name>/base.apk. */
    public void install(String packageName, byte[] apk) {
        String path = "/data/app/" + packageName + "/base.apk";
        files.put(path, apk);
        packages.put(packageName, path);
    }

    /** What a shell: stream with this command line prints, the exit code line included. */
    public String shell(String commandLine) {
        Matcher trailer = TRAILER.matcher(commandLine);
        boolean marked = trailer.matches();
        StringBuilder out = new StringBuilder();
        int code = run(words(marked ? trailer.group(1) : commandLine), out);
        if (marked) {
            out.append('\n').append(trailer.group(2)).append(code).append('\n');
        }
        return out.toString();
    }

    /** Runs one command; later parts of the stand-in add commands here. Returns the exit code. */
    public int run(List<String> args, StringBuilder out) {
        String name = args.isEmpty() ? "" : args.get(0);
        if (name.equals("getprop") && args.size() == 2) {
            String value = props.get(args.get(1));
            out.append(value != null ? value : "").append('\n');
            return 0;
        }
        if (stateCommands) {
            Integer code = state(args, out);
            if (code == null) code = install(args, out);
            if (code == null) code = guard(args, out);
            if (code != null) return code;
        }
        out.append("/system/bin/sh: ").append(name).append(": not found\n");
        return 127;
    }

    /**
     * The commands that read the TV's state (and settings put), in the forms the app's parsers
     * take; null for any other command. "--user N" is dropped (one user's view) and "cmd package"
     * is answered as pm.
     */
    Integer state(List<String> args, StringBuilder out) {
        List<String> words = new ArrayList<String>(args);
        int at = words.indexOf("--user");
        if (at >= 0 && at + 1 < words.size()) {
            words.remove(at + 1);
            words.remove(at);
        }
        String line = String.join(" ", words).replaceFirst("^cmd package ", "pm ");
        String last = words.isEmpty() ? "" : words.get(words.size() - 1);
        Integer desktop = desktop(words, line, last, out);
        if (desktop != null) {
            return desktop;
        }
        if (line.equals("am get-current-user") || line.equals("cmd activity get-current-user")) {
            out.append(user).append('\n');
        } else if (line.startsWith("settings get secure ") && words.size() == 4) {
            out.append(secure.containsKey(last) ? secure.get(last) : "null").append('\n');
        } else if (line.startsWith("settings put secure ") && words.size() == 5) {
            secure.put(words.get(3), last);
        } else if (line.equals("pm list features")) {
            for (String feature : features) out.append("feature:").append(feature).append('\n');
        } else if (line.startsWith("pm list packages")) {
            // pm filters by substring; -s lists system packages only.
            Set<String> all = new LinkedHashSet<String>(system);
            if (!words.contains("-s")) all.addAll(packages.keySet());
            String filter = words.size() > 3 && !last.startsWith("-") ? last : "";
            for (String pkg : all) if (pkg.contains(filter)) out.append("package:").append(pkg).append('\n');
        } else if (line.startsWith("pm path ") && words.size() == 3) {
            if (packages.containsKey(last)) out.append("package:").append(packages.get(last)).append('\n');
            else if (system.contains(last)) out.append("package:/system/app/").append(last).append('/').append(last).append(".apk\n");
            else return 1;
        } else if (line.startsWith("pm resolve-activity --brief -a ")) {
            String found = line.endsWith("-c android.intent.category.HOME") ? home : actions.contains(last) ? "com.android.tv.settings/com.android.tv.settings.MainSettings" : null;
            out.append(found == null ? "No activity found\n" : "priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true\n" + found + "\n");
        } else if (line.startsWith("pm query-activities --brief --components ")) {
            for (String activity : homes) out.append(activity).append('\n');
            if (homes.isEmpty()) out.append("No activities found\n");
        } else if (line.equals("cmd role get-role-holders android.app.role.HOME")) {
            if (home != null) out.append(home, 0, home.indexOf('/')).append('\n');
        } else if (line.equals("dumpsys accessibility")) {
            List<String> bound = new ArrayList<String>();
            for (String service : secure.getOrDefault("enabled_accessibility_services", "").split(":")) if (bound(service)) bound.add(service);
            out.append("ACCESSIBILITY MANAGER (dumpsys accessibility)\n\nUser state[id=").append(user).append("\n     Bound services:{").append(String.join(", ", bound)).append("}\n]\n");
        } else if (line.startsWith("dumpsys activity services ") && words.size() == 4) {
            out.append(bound(last) ? "  * ServiceRecord{1f2e3d u" + user + " " + last + "}\n    ConnectionRecord{4a5b u" + user + " CR " + last + ":@6c7d}\n" : "  (nothing)\n");
        } else if (line.startsWith("dumpsys activity service ") && words.size() == 4) {
            // The TV app's own dump (its accessibility service prints the "Home Guard" line).
            out.append(bound(last) ? "SERVICE " + last + " 1f2e3d pid=2345 user=" + user + "\n  Home Guard bound=true resumed=true\n" : "No services match: " + last + "\n");
        } else if (line.equals("dumpsys activity activities")) {
            if (home != null) out.append("  topResumedActivity=ActivityRecord{5b7c u").append(user).append(' ').append(home).append(" t7}\n");
        } else if (line.equals("dumpsys window windows")) {
            if (home != null) out.append("  mCurrentFocus=Window{2d4e u").append(user).append(' ').append(home).append("}\n");
        } else if (line.equals("cat /proc/meminfo")) {
            out.append("MemTotal:        ").append(memTotal).append(" kB\nMemFree:          812400 kB\n");
        } else {
            return null;
        }
        return 0;
    }

    /**
     * A refused command, and the commands that change the desktop or remove an app (in state()'s
     * form): set-home-activity (the HOME role and the foreground follow the desktop), am force-stop,
     * am start of HOME, the guard's broadcast that stops its recovery, pm uninstall; null otherwise.
     */
    Integer desktop(List<String> words, String line, String last, StringBuilder out) {
        for (String command : refused) {
            if (line.startsWith(command)) {
                out.append("Error: the stand-in TV refuses ").append(command).append('\n');
                return 1;
            }
        }
        if (line.startsWith("pm set-home-activity ") && words.size() == 4) {
            if (!homes.contains(last)) {
                out.append("Error: Failed to set default home.\n");
                return 1;
            }
            home = last;
            out.append("Success\n");
        } else if (line.startsWith("am force-stop ") && words.size() == 3) {
            return 0;
        } else if (line.equals("am start -W -a android.intent.action.MAIN -c android.intent.category.HOME")) {
            out.append("Starting: Intent { act=android.intent.action.MAIN cat=[android.intent.category.HOME] }\n");
            out.append(home == null ? "Error: Activity not started, unable to resolve Intent\n" : "Status: ok\nActivity: " + home + "\nComplete\n");
        } else if (line.startsWith("am broadcast -n ") && line.contains("/app.orchard.tv.guard.ConfigReceiver --ez halo_guard_recovery ")) {
            out.append("Broadcasting: Intent { flg=0x400000 cmp=").append(words.get(3)).append(" (has extras) }\nBroadcast completed: result=0\n");
        } else if (line.startsWith("pm uninstall ") && words.size() == 3) {
            String path = packages.remove(last);
            if (path == null) {
                out.append("Failure [DELETE_FAILED_INTERNAL_ERROR]\n");
                return 1;
            }
            files.remove(path);
            homes.removeIf(activity -> activity.startsWith(last + "/"));
            if (home != null && home.startsWith(last + "/")) {
                home = null;
            }
            out.append("Success\n");
        } else {
            return null;
        }
        return 0;
    }

    /** pm install answers "Failure [<this>]" (e.g. INSTALL_FAILED_INSUFFICIENT_STORAGE); null: it installs. */
    public volatile String installFailure;

    /**
     * pm install [-r] [--user N] <pushed file>: the APK becomes the app its manifest names, as pm
     * leaves it (install()); rm -f removes files. Null for any other command.
     */
    Integer install(List<String> args, StringBuilder out) {
        if (args.size() > 2 && args.get(0).equals("rm") && args.get(1).equals("-f")) {
            files.keySet().removeAll(args.subList(2, args.size()));
            return 0;
        }
        if (args.size() < 3 || !args.get(0).equals("pm") || !args.get(1).equals("install")) return null;
        byte[] apk = files.get(args.get(args.size() - 1));
        String name = null;
        try {
            name = ApkUtils.getPackageNameFromBinaryAndroidManifest(ApkUtils.getAndroidManifest(DataSources.asDataSource(ByteBuffer.wrap(apk))));
        } catch (Exception notAnApk) {
            // No file, or no APK: pm fails below.
        }
        String failure = installFailure != null ? installFailure : name == null ? "INSTALL_PARSE_FAILED_NOT_APK" : null;
        out.append("Performing Streamed Install\n");
        if (failure != null) {
            out.append("Failure [").append(failure).append("]\n");
            return 1;
        }
        install(name, apk);
        out.append("Success\n");
        return 0;
    }

    /** App ops by "<package> <op>" (unset: default); ops lists the ops this TV's appops knows (AUTO_START: a vendor's). */
    public final Map<String, String> appOps = new ConcurrentHashMap<String, String>();
    public final Set<String> ops = new LinkedHashSet<String>(Arrays.asList("SYSTEM_ALERT_WINDOW", "GET_USAGE_STATS", "RUN_IN_BACKGROUND", "RUN_ANY_IN_BACKGROUND", "AUTO_START"));
    /** Packages the user put on the device-idle (battery optimisation) whitelist. */
    public final Set<String> idleWhitelist = ConcurrentHashMap.newKeySet();
    /** Packages granted android.permission.WRITE_SECURE_SETTINGS. */
    public final Set<String> secureWriters = ConcurrentHashMap.newKeySet();
    /** What the TV app's ConfigReceiver last got as halo_guard_recovery; null: nothing yet. */
    public volatile Boolean recovery;
    /** The settings page am start last opened on the TV (its action). */
    public volatile String settingsPage;
    /** The other users' secure settings; secure holds the current user's. */
    public final Map<Integer, Map<String, String>> otherUsers = new ConcurrentHashMap<Integer, Map<String, String>>();
    /** A command line (its words joined by spaces) after which the TV switches to user switchTo. */
    public volatile String switchAfter;
    public volatile int switchTo;

    /** Makes user to the current one: secure is swapped for that user's settings. */
    public synchronized void switchUser(int to) {
        otherUsers.put(user, new ConcurrentHashMap<String, String>(secure));
        secure.clear();
        Map<String, String> settings = otherUsers.remove(to);
        if (settings != null) secure.putAll(settings);
        user = to;
    }

    private Map<String, String> secureOf(int userId) {
        return userId == user ? secure : otherUsers.computeIfAbsent(userId, k -> new ConcurrentHashMap<String, String>());
    }

    /**
     * The guard's commands, in state()'s form (after it, so refused applies): app ops, the
     * device-idle whitelist, notification listeners, WRITE_SECURE_SETTINGS, the users, the TV
     * app's ConfigReceiver and the settings pages am start opens; null for any other command.
     */
    Integer guard(List<String> args, StringBuilder out) {
        if (String.join(" ", args).equals(switchAfter)) switchUser(switchTo);
        List<String> words = new ArrayList<String>(args);
        int at = words.indexOf("--user");
        if (at >= 0 && at + 1 < words.size()) {
            words.remove(at + 1);
            words.remove(at);
        }
        if (words.size() > 1 && words.get(0).equals("cmd") && words.get(1).equals("appops")) words.remove(0);
        String line = String.join(" ", words);
        String last = words.isEmpty() ? "" : words.get(words.size() - 1);
        String wss = "android.permission.WRITE_SECURE_SETTINGS";
        if (line.matches("appops (get \\S+ \\S+|set \\S+ \\S+ \\S+)")) {
            String key = words.get(2) + " " + words.get(3);
            if (!ops.contains(words.get(3))) {
                out.append("Error: Unknown operation string: ").append(words.get(3)).append('\n');
                return 255;
            }
            if (words.get(1).equals("set")) appOps.put(key, last);
            else if (appOps.containsKey(key)) out.append(words.get(3)).append(": ").append(appOps.get(key)).append('\n');
            else out.append("No operations.\nDefault mode: default\n");
        } else if (line.matches("(cmd|dumpsys) deviceidle whitelist")) {
            out.append("system,com.android.providers.downloads,10012\n");
            for (String pkg : idleWhitelist) out.append("user,").append(pkg).append(",10100\n");
        } else if (line.matches("(cmd|dumpsys) deviceidle whitelist [+-]\\S+")) {
            boolean add = last.charAt(0) == '+';
            if (add) idleWhitelist.add(last.substring(1));
            else idleWhitelist.remove(last.substring(1));
            out.append(add ? "Added: " : "Removed: ").append(last.substring(1)).append('\n');
        } else if (line.matches("cmd notification (allow|disallow)_listener \\S+ \\d+")) {
            // The TV keeps the list in the user's enabled_notification_listeners; an empty one reads null.
            Map<String, String> settings = secureOf(Integer.parseInt(last));
            Set<String> listeners = new LinkedHashSet<String>(Arrays.asList(settings.getOrDefault("enabled_notification_listeners", "").split(":")));
            listeners.remove("");
            if (words.get(2).startsWith("allow")) listeners.add(words.get(3));
            else listeners.remove(words.get(3));
            if (listeners.isEmpty()) settings.remove("enabled_notification_listeners");
            else settings.put("enabled_notification_listeners", String.join(":", listeners));
        } else if (line.matches("am get-started-user-state \\d+|cmd user is-user-unlocked \\d+")) {
            out.append(line.startsWith("am") ? "RUNNING_UNLOCKED\n" : "true\n");
        } else if (line.equals("pm list users")) {
            out.append("Users:\n\tUserInfo{").append(user).append(":Owner:c13} running\n");
            for (int other : otherUsers.keySet()) out.append("\tUserInfo{").append(other).append(":User:10}\n");
        } else if (line.startsWith("dumpsys package ") && words.size() == 3 && packages.containsKey(last)) {
            out.append("Packages:\n  Package [").append(last).append("] (4be1c2):\n    userId=10100\n    requested permissions:\n      ").append(wss).append('\n');
            out.append("    User ").append(user).append(": ceDataInode=4242 installed=true hidden=false suspended=false stopped=false enabled=0\n      install permissions:\n");
            if (secureWriters.contains(last)) out.append("        ").append(wss).append(": granted=true\n");
        } else if (line.matches("pm (grant|revoke) \\S+ " + wss)) {
            if (words.get(1).equals("grant")) secureWriters.add(words.get(2));
            else secureWriters.remove(words.get(2));
        } else if (line.matches("am broadcast --include-stopped-packages -n \\S+/app.orchard.tv.guard.ConfigReceiver --ez halo_guard_recovery (true|false)")) {
            // The TV app's receiver (when the app is there) answers with its keep_adb line.
            boolean installed = packages.containsKey(words.get(4).split("/")[0]);
            if (installed) recovery = Boolean.valueOf(last);
            out.append("Broadcasting: Intent { flg=0x400010 cmp=").append(words.get(4)).append(" (has extras) }\nBroadcast completed: result=0").append(installed ? ", data=\"keep_adb=" + last + "\"" : "").append('\n');
        } else if (line.startsWith("am start -W -a android.settings.")) {
            // A settings page opens when the TV has it; an app's details page when the app is installed.
            String action = words.get(4);
            boolean opens = words.size() == 5 ? actions.contains(action)
                    : action.equals("android.settings.APPLICATION_DETAILS_SETTINGS") && words.size() == 7 && packages.containsKey(last.replaceFirst("^package:", ""));
            out.append("Starting: Intent { act=").append(action).append(" }\n");
            if (!opens) {
                out.append("Error: Activity not started, unable to resolve Intent { act=").append(action).append(" flg=0x10000000 }\n");
                return 1;
            }
            settingsPage = action;
            out.append("Status: ok\nActivity: com.android.tv.settings/com.android.tv.settings.MainSettings\nComplete\n");
        } else {
            return null;
        }
        return 0;
    }

    /** An accessibility service runs when it is enabled, accessibility is on and its app is installed. */
    boolean bound(String service) {
        List<String> enabled = Arrays.asList(secure.getOrDefault("enabled_accessibility_services", "").split(":"));
        return "1".equals(secure.get("accessibility_enabled")) && enabled.contains(service) && packages.containsKey(service.split("/")[0]);
    }

    /** Splits a command line into words as sh does for plain, '...' and \ quoted text. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                if (word != null) {
                    words.add(word.toString());
                }
                word = null;
                continue;
            }
            if (word == null) {
                word = new StringBuilder();
            }
            if (c == '\'') {
                int end = line.indexOf('\'', i + 1);
                word.append(line, i + 1, end);
                i = end;
            } else if (c == '\\' && i + 1 < line.length()) {
                word.append(line.charAt(++i));
            } else {
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}

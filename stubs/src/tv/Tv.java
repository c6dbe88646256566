// A stand-in for the TV (not part of the app): the in-memory TV behind the stand-in ADB daemon
// (TvDaemon). It holds the TV's properties and files and answers shell commands.
package tv;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Tv {
    /** getprop's table. */
    public final Map<String, String> props = new ConcurrentHashMap<String, String>();
    /** Files pushed over sync (SEND), by path; RECV reads them. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    // The app's trailer: "<command> 2>&1; r=$?; echo; echo <PREFIX>$r".
    private static final Pattern TRAILER = Pattern.compile("(?s)(.*?)\\s*2>&1; r=\\$\\?; echo; echo (\\w+)\\$r\\s*");

    public Tv() {
        props.put("ro.product.model", "Stand-in TV");
        props.put("ro.build.version.sdk", "30");
        props.put("ro.build.version.release", "11");
        props.put("ro.build.characteristics", "tv");
        props.put("ro.product.cpu.abilist", "armeabi-v7a,armeabi");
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
        out.append("/system/bin/sh: ").append(name).append(": not found\n");
        return 127;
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

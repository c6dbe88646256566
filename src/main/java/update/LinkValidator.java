/*
 * Pairs a stored link string with the base URI that candidate URLs are tested against. matchesBase
 * returns a boolean and turns a URL that fails to parse into false.
 */
package update;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import kotlin.Result;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import app.security.SecurityKt;

public final class LinkValidator {
    /**
     * Matches the http scheme followed by characters up to the first whitespace, angle bracket or
     * quote.
     */
    public static final Regex HTTP_URL_PATTERN = new Regex("http://[^\\s<>\"']+");
    /**
     * Matches a slash, then 8 to 64 lowercase letters or digits, then an optional trailing slash.
     */
    public static final Regex PATH_SEGMENT_PATTERN = new Regex("/[a-z0-9]{8,64}/?");
    public final String link;
    public final URI base;

    public LinkValidator(String link, URI base) {
        this.link = link;
        this.base = base;
    }

    // Accepts only URLs on the base's scheme and authority, under its path, without dot segments or backslashes.
    public final boolean matchesBase(String str) {
        Object parsed;
        try {
            // A parse failure is captured instead of thrown, then becomes a null URI and a false
            // result.
            parsed = new URI(str);
        } catch (Throwable th) {
            parsed = new Result.Failure(th);
        }
        URI uri = (URI) (parsed instanceof Result.Failure ? null : parsed);
        boolean matches = false;
        if (uri != null) {
            String path;
            String rawPath = uri.getRawPath();
            // Opaque URIs such as mailto:x have no path, so they are rejected here.
            if (rawPath == null || (path = uri.getPath()) == null) {
                return false;
            }
            URI base = this.base;
            if (P.f_2.a(uri.getScheme(), base.getScheme()) && P.f_2.a(uri.getRawAuthority(), base.getRawAuthority())) {
                String baseRawPath = base.getRawPath();
                P.f_2.d(baseRawPath, "getRawPath(...)");
                // Besides the raw prefix test, the path must be unchanged by normalize. With base
                // /s/, the path /s/./x normalizes to /s/x and is refused.
                if (rawPath.startsWith(baseRawPath) && P.f_2.a(uri.normalize().getRawPath(), rawPath) && StringsKt.indexOf(path, '\\', 0, false) < 0) {
                    // The decoded path is split as well, because percent-encoded dots survive
                    // normalize. For example, raw %2E%2E decodes to .. here and is caught.
                    List segments = SecurityKt.split(path, new char[]{'/'});
                    if (!segments.isEmpty()) {
                        Iterator it = segments.iterator();
                        while (it.hasNext()) {
                            String segment = (String) it.next();
                            if (P.f_2.a(segment, ".") || P.f_2.a(segment, "..")) {
                                return false;
                            }
                        }
                    }
                    matches = true;
                }
            }
            return matches;
        }
        return false;
    }
}

/*
 * Fetches and validates a release description and returns a TvRelease that maps each available
 * edition to a ReleaseApk with its expected SHA-256 and download URLs. Kind 0 reads the project's
 * own JSON manifest. Any other kind reads the latest GitHub release and derives the same data from
 * its asset names. Both paths throw on malformed data, so a returned release has a checked version
 * and at least one edition, and every checksum matches sha256Pattern.
 */
package update;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.text.Regex;
import kotlin.jvm.internal.Intrinsics;
import app.security.SecurityKt;
import app.security2.SecurityUtils;
import text.MatcherMatchResult;
import kotlin.text.StringsKt;

public final class ReleaseFetcher implements Callable {
    /**
     * 0 selects the site manifest; every other value selects GitHub Releases.
     */
    public final int kind;

    public ReleaseFetcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object call() throws JSONException {
        switch (kind) {
            case 0: {
                // Manifest published on the project's own site
                UpdateFetcher fetcher = UpdateFetcher.instance;
                JSONObject json = new JSONObject(UpdateFetcher.fetchText("https://downloads.example/updates/independent.json"));
                // Only schema 1 of the independent distribution is understood; anything else fails
                // before any further field is read.
                if (!"independent".equals(json.getString("distribution")) || json.getInt("schema") != 1) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                String version = json.getString("version");
                // The version is kept only if versionPattern matches it in full, because it
                // becomes part of each APK name.
                String version2 = UpdateFetcher.versionPattern.matches(version) ? version : null;
                if (version2 == null) {
                    throw new IllegalStateException("版本号无效".toString());
                }
                JSONObject json2 = json.getJSONObject("packages");
                Map builder = MapsKt.createMapBuilder();
                Iterator it = Edition.editions.iterator();
                while (it.hasNext()) {
                    Object element = it.next();
                    Edition edition = (Edition) element;
                    // Editions absent from packages are skipped, so only the listed ones end up in
                    // the release.
                    JSONObject optJSONObject = json2.optJSONObject(edition.variant);
                    if (optJSONObject == null) {
                        continue;
                    } else {
                        // Lowercased with Locale.ROOT, so the letter case used in the manifest and
                        // the device locale do not change the stored value.
                        String sha256 = optJSONObject.getString("sha256").toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(sha256, "toLowerCase(...)");
                        if (!UpdateFetcher.sha256Pattern.matches(sha256)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        String apkName = UpdateFetcher.buildApkName(version2, edition);
                        // The site's own URL always comes first; the GitHub mirror may be appended
                        // as a second URL.
                        ArrayList urls = CollectionsKt.arrayListOf(
                                new String[]{"https://downloads.example/updates/" + apkName});
                        String optString = optJSONObject.optString("github");
                        Intrinsics.checkNotNull(optString);
                        String assetPath = StringsKt.removePrefix(optString, "https://github.com/example-owner/example-repo/releases/download/");
                        // After the download prefix is removed, the text up to the first slash is
                        // taken as the tag, or the whole remainder if there is no slash. For
                        // prefix plus v2/x.apk the tag is v2. A missing or foreign link can never
                        // equal the rebuilt URL, so it is dropped.
                        String safeSegment = StringsKt.substringBefore(assetPath, '/', assetPath);
                        // The GitHub mirror is only accepted for the exact expected asset path
                        if (UpdateFetcher.fileNamePattern.matches(safeSegment)) {
                            // Refuses . and .. as the tag, so the rebuilt URL never has such a
                            // segment there.
                            if (!safeSegment.equals(".") && !safeSegment.equals("..")) {
                                if (optString.equals("https://github.com/example-owner/example-repo/releases/download/" + safeSegment + "/" + apkName)) {
                                    urls.add(optString);
                                }
                            }
                        }
                        // Required and positive; getLong throws if the field is missing.
                        // ApkVerifier compares this value with the APK's own version code.
                        long longValue = optJSONObject.getLong("versionCode");
                        if (longValue <= 0) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        Long l = longValue;
                        // optInt yields 0 when minSdk is absent, and zero or negative values are
                        // stored as null.
                        int optInt = optJSONObject.optInt("minSdk");
                        builder.put(edition, new ReleaseApk(sha256, urls, l, optInt > 0 ? optInt : null));
                    }
                }
                Map map = MapsKt.build(builder);
                // A manifest that lists none of the known editions is rejected.
                if (map.isEmpty()) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                return new TvRelease(version2, map, "官网");
            }
            default: {
                // Latest release published on GitHub
                UpdateFetcher fetcher = UpdateFetcher.instance;
                // The fetched text is parsed right away; readText is only wrapped as a function
                // for the lazy checksum lookup built below.
                String text = UpdateFetcher.fetchText("https://api.github.com/repos/example-owner/example-repo/releases/latest");
                ActionRunner readText = new ActionRunner(1, fetcher, UpdateFetcher.class, "readText",
                        "readText$app_release(Ljava/lang/String;)Ljava/lang/String;", 0, 0, 16);
                JSONObject json3 = new JSONObject(text);
                // Drafts and prereleases are refused, so only a published final release is used.
                if (json3.getBoolean("draft") || json3.getBoolean("prerelease")) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                String tagName = json3.getString("tag_name");
                Regex fileNamePattern = UpdateFetcher.fileNamePattern;
                Intrinsics.checkNotNull(tagName);
                // The tag becomes a path segment of every expected download URL, so it must match
                // fileNamePattern and be neither . nor ..
                if (!fileNamePattern.matches(tagName) || tagName.equals(".") || tagName.equals("..")) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                String concat = "https://github.com/example-owner/example-repo/releases/download/" + tagName + "/";
                JSONArray assets = json3.getJSONArray("assets");
                // Copies the JSON array into a list by index, from 0 up to length minus one.
                IntRange range = SecurityKt.rangeUntil(0, assets.length());
                ArrayList assetList = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                Iterator it2 = range.iterator();
                while (true) {
                    IntProgressionIterator indexIterator = (IntProgressionIterator) it2;
                    if (!indexIterator.hasNext()) {
                        break;
                    }
                    assetList.add(assets.getJSONObject(indexIterator.nextInt()));
                }
                // Example: CyteBex-1.4.2-guard.apk gives version "1.4.2" in group 1 and variant
                // "guard" in group 2. Names that do not match are ignored.
                Pattern compile = Pattern.compile("CyteBex-(\\d{1,8}(?:\\.\\d{1,8}){1,3})-(standard|guard|lite)\\.apk");
                Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                ArrayList list = new ArrayList();
                int assetCount = assetList.size();
                for (int i = 0; i < assetCount; i++) {
                    JSONObject element2 = (JSONObject) assetList.get(i);
                    String name = element2.getString("name");
                    Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
                    Matcher matcher = compile.matcher(name);
                    Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                    // matches requires the whole name to fit, so a name with extra text before or
                    // after it is skipped rather than causing a failure.
                    MatcherMatchResult result = !matcher.matches() ? null : new MatcherMatchResult(matcher, name);
                    Pair item = result != null ? new Pair(element2, result) : null;
                    if (item != null) {
                        list.add(item);
                    }
                }
                ArrayList list2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
                int matchCount = list.size();
                for (int i = 0; i < matchCount; i++) {
                    list2.add(((MatcherMatchResult) ((Pair) list.get(i)).getSecond()).getGroupValues().get(1));
                }
                // All matching assets must carry the same version
                String str = (String) CollectionsKt.single(CollectionsKt.distinct(list2));
                // The checksum map is built only on first use, that is only when some asset lacks
                // a sha256: digest. UpdateTask receives the asset list, the base URL and readText.
                Lazy lazyValue = LazyKt.lazy(new UpdateTask(assetList, concat, readText));
                Map builder2 = MapsKt.createMapBuilder();
                for (int i = 0; i < matchCount; i++) {
                    Pair pair = (Pair) list.get(i);
                    JSONObject element3 = (JSONObject) pair.getFirst();
                    MatcherMatchResult result2 = (MatcherMatchResult) pair.getSecond();
                    Iterator editions = Edition.editions.iterator();
                    int editionMatches = 0;
                    Object matchedEdition = null;
                    // Requires exactly one edition whose variant equals group 2; finding none or
                    // several throws.
                    while (editions.hasNext()) {
                        Object candidate = editions.next();
                        if (((Edition) candidate).variant.equals(result2.getGroupValues().get(2))) {
                            if (editionMatches != 0) {
                                throw new IllegalArgumentException("Collection contains more than one matching element.");
                            }
                            matchedEdition = candidate;
                            editionMatches = 1;
                        }
                    }
                    if (editionMatches == 0) {
                        throw new NoSuchElementException("Collection contains no element matching the predicate.");
                    }
                    Edition edition2 = (Edition) matchedEdition;
                    String apkName2 = UpdateFetcher.buildApkName(str, edition2);
                    String url = concat + apkName2;
                    // The asset's browser_download_url must equal the URL rebuilt from the tag,
                    // the version and the edition, and each edition may appear only once.
                    if (!Intrinsics.areEqual(element3.getString("browser_download_url"), url) || ((Map) builder2).containsKey(edition2)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    String optString2 = element3.optString("digest");
                    Intrinsics.checkNotNull(optString2);
                    String sha256lower;
                    // A digest such as sha256:ABCD yields abcd. Without that prefix, the hex is
                    // looked up by APK name in the lazily built map, and a missing entry throws.
                    if (optString2.startsWith("sha256:")) {
                        sha256lower = StringsKt.substringAfter(optString2, ':', optString2).toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(sha256lower, "toLowerCase(...)");
                    } else {
                        sha256lower = (String) ((Map) lazyValue.getValue()).get(apkName2);
                        if (sha256lower == null) {
                            throw new IllegalStateException("发行附件缺少校验值".toString());
                        }
                    }
                    if (!UpdateFetcher.sha256Pattern.matches(sha256lower)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // Only one URL is known here and no version code or minimum SDK, so verify
                    // skips its code check for these releases.
                    builder2.put(edition2, new ReleaseApk(sha256lower, SecurityUtils.singletonListOf(url), null, null));
                }
                Map map2 = MapsKt.build(builder2);
                return new TvRelease(str, map2, "GitHub Releases");
            }
        }
    }
}

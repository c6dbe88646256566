/*
 * Snapshot of a TV's reported capabilities, plus helpers that check a package against it.
 * requireCompatible rejects a package whose minimum API or ABI list the TV cannot meet.
 * apiLevelFor picks the minimum API for an edition from a release. matchEdition pairs an edition
 * with a label only when the edition is in a supported list.
 */
package update;

import java.util.ArrayList;
import java.util.Set;
import kotlin.Pair;

public final class TvProfile {
    public final int api;
    public final String android;
    public final Set<String> abis;
    /**
     * The boxed fields here may be null, and equals and hashCode treat null as a distinct value.
     */
    public final Long memoryMiB;
    public final boolean lowRam;
    public final Boolean homeSettings;
    public final Boolean accessibilitySettings;

    public TvProfile(
            int api,
            String android,
            Set<String> abis,
            Long memoryMiB,
            boolean lowRam,
            Boolean homeSettings,
            Boolean accessibilitySettings
    ) {
        this.api = api;
        this.android = android;
        this.abis = abis;
        this.memoryMiB = memoryMiB;
        this.lowRam = lowRam;
        this.homeSettings = homeSettings;
        this.accessibilitySettings = accessibilitySettings;
    }

    public static Pair matchEdition(
            ArrayList supported,
            Edition candidate,
            String label
    ) {
        // An edition missing from the list yields null instead of a pair. A listed one yields the
        // pair of candidate and label.
        if (!supported.contains(candidate)) {
            candidate = null;
        }
        return candidate != null
                ? new Pair(candidate, label)
                : null;
    }

    public static int apiLevelFor(Edition e, TvRelease r) {
        P.f_2.e(e, "e");

        // The package's own minSdk takes priority. Without a release, a package for the edition or
        // a minSdk value, LITE falls back to 14 and every other edition to 21.
        if (r != null) {
            ReleaseApk pkg = (ReleaseApk) r.packages.get(e);
            if (pkg != null && pkg.minSdk != null) {
                return pkg.minSdk;
            }
        }

        return e == Edition.LITE ? 14 : 21;
    }

    public final void requireCompatible(int minimumApi, Set<String> requiredAbis) {
        // The API check runs first. For example, minimumApi 21 on an API 19 TV throws, with both
        // numbers in the message.
        if (api < minimumApi) {
            throw new IllegalArgumentException(
                    "安装包需要 Android API " + minimumApi + " 或以上。此电视为 API " + api + "。"
            );
        }

        // An empty required set accepts any ABI, so only the API check applies.
        if (requiredAbis.isEmpty()) return;
        // Beyond this point the TV must report at least one ABI. An empty list is rejected rather
        // than assumed compatible.
        if (abis.isEmpty()) {
            throw new IllegalArgumentException("电视未报告处理器架构，无法确认这个安装包是否兼容。");
        }

        boolean supported = false;
        // One shared ABI is enough. For example, a TV reporting arm64-v8a and armeabi-v7a passes
        // when only armeabi-v7a is required.
        for(String value : abis) {
            if (requiredAbis.contains(value)) {
                supported = true;
                break;
            }
        }
        if (!supported) {
            throw new IllegalArgumentException("安装包支持的处理器架构与电视不匹配。");
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TvProfile)) {
            return false;
        }
        TvProfile other = (TvProfile) o;
        return api == other.api
                && P.f_2.a(android, other.android)
                && P.f_2.a(abis, other.abis)
                && P.f_2.a(memoryMiB, other.memoryMiB)
                && lowRam == other.lowRam
                && P.f_2.a(homeSettings, other.homeSettings)
                && P.f_2.a(accessibilitySettings, other.accessibilitySettings);
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(api) * 31;
        result = (result + (android == null ? 0 : android.hashCode())) * 31;
        result = (abis.hashCode() + result) * 31;
        result = (result + (memoryMiB == null ? 0 : memoryMiB.hashCode())) * 31;
        result = (Boolean.hashCode(lowRam) + result) * 31;
        result = (result + (homeSettings == null ? 0 : homeSettings.hashCode())) * 31;
        return result + (accessibilitySettings != null ? accessibilitySettings.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "TvProfile(api=" + api + ", android=" + android + ", abis=" + abis + ", memoryMiB=" + memoryMiB + ", lowRam=" + lowRam
                + ", homeSettings=" + homeSettings + ", accessibilitySettings=" + accessibilitySettings + ")";
    }
}

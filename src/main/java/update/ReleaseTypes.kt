package update

// UpdateFetcher's names for the Java release types: a release (TvRelease), an edition (Edition)
// and one edition's APK (ReleaseApk); the functions let its calls keep their named arguments.
typealias ReleaseInfo = TvRelease
typealias Channel = Edition
typealias Asset = ReleaseApk

fun ReleaseInfo(version: String, packages: Map<Edition, ReleaseApk>, source: String) = TvRelease(version, packages, source)

fun Asset(sha256: String, urls: List<String>, code: Long?, minSdk: Int?) = ReleaseApk(sha256, urls, code, minSdk)

val Edition.assetKey: String get() = variant

/*
 * Fetches two release manifests over HTTPS, merges them into one ReleaseInfo and downloads a
 * package whose SHA-256 must match. fetchLatest runs two ReleaseFetcher tasks at once and passes
 * the results that arrive to pickRelease, which picks the newest version and merges each channel's
 * assets. downloadAsset then tries that asset's URLs in order. Every request goes through readUrl,
 * which checks each hop before connecting and sends it through toLocalServer. The object keeps no
 * mutable state.
 */
package update

import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.URI
import java.security.MessageDigest
import java.util.ArrayList
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

object UpdateFetcher {
    // Java callers (UpdateManager2, ReleaseFetcher) reach the object through this name.
    @JvmField
    val instance: UpdateFetcher = this

    /**
     * Accepts two to four dot-separated groups of one to eight digits, such as 1.2.3; eight digits
     * stay below Int's limit, so versionParts' toInt cannot overflow on a version that passed.
     */
    @JvmField
    val versionPattern = Regex("\\d{1,8}(?:\\.\\d{1,8}){1,3}")

    /**
     * Either letter case passes here, but releaseFromJson stores the value lowercased, so
     * pickRelease's distinct() sees case variants as one checksum.
     */
    @JvmField
    val sha256Pattern = Regex("[a-fA-F0-9]{64}")
    /**
     * Has no slash, '?' or '#', so adding it after a source URL cannot change the host, query or
     * fragment.
     */
    @JvmField
    val fileNamePattern = Regex("[a-zA-Z0-9._-]{1,90}")

    // Queries both manifests in parallel and keeps whatever arrives within ten seconds.
    @Throws(IOException::class, InterruptedException::class)
    fun fetchLatest(): ReleaseInfo {
        // Two threads let both fetchers run at the same time; shutdownNow in the finally block
        // interrupts one that is still running.
        val executor = Executors.newFixedThreadPool(2)
        try {
            val completion = ExecutorCompletionService<ReleaseInfo>(executor)
            completion.submit { ReleaseFetcher(0).call() as ReleaseInfo }
            completion.submit { ReleaseFetcher(1).call() as ReleaseInfo }
            val releases = ArrayList<ReleaseInfo>()
            // Both polls share one deadline: if the first result takes 7 s, the second poll waits
            // at most 3 s, and an overrun becomes a poll that does not wait.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L)
            for (attempt in 1..2) {
                val remaining = (deadline - System.nanoTime()).coerceAtLeast(0L)
                // A timeout returns null and stops the wait for the remaining fetcher.
                val future = completion.poll(remaining, TimeUnit.NANOSECONDS) ?: break
                // A fetcher that threw is dropped, so one working source is enough for a result.
                val release = runCatching { future.get() }.getOrNull()
                if (release != null) releases += release
            }
            return pickRelease(releases)
        } finally {
            executor.shutdownNow()
        }
    }

    @Throws(IOException::class)
    fun pickRelease(releases: ArrayList<ReleaseInfo>): ReleaseInfo {
        // Reached when both fetchers failed or timed out.
        if (releases.isEmpty()) throw IOException("暂时无法从官网或 GitHub 获取正式版。可以重试，或选择手机里的 CyteBex APK。")
        // Newest version by comparing the numeric version parts in order.
        val latest = releases.maxWith(Comparator { left, right ->
            versionParts(left.version).zip(versionParts(right.version))
                .map { (leftPart, rightPart) -> leftPart.compareTo(rightPart) }
                .firstOrNull { it != 0 } ?: 0
        })
        // Matches on the exact version string, so if "1.2" wins, a "1.2.0" release is left out.
        // Sorting by descending Boolean puts the 官网 entry first.
        val sameVersion = releases
            .filter { it.version == latest.version }
            .sortedByDescending { it.source == "官网" }
        // Each channel's URLs are joined with the official ones first and duplicates removed. Code
        // and minSdk come from the first entry. Both sources must agree on the checksum, or the
        // whole check fails.
        val packages = buildMap<Channel, Asset> {
            for (channel in Channel.entries) {
                val assets = sameVersion.mapNotNull { it.packages[channel] }
                if (assets.isEmpty()) continue
                if (assets.map { it.sha256 }.distinct().size != 1) throw IOException("官网与 GitHub 的同版安装包校验值不同，请稍后重新检查。")
                val first = assets.first()
                put(
                    channel,
                    Asset(
                        sha256 = first.sha256,
                        urls = assets.flatMap { it.urls }.distinct(),
                        code = first.code,
                        minSdk = first.minSdk,
                    ),
                )
            }
        }
        // Source lists the labels of the merged releases joined by " / ", official first.
        return ReleaseInfo(
            version = latest.version,
            packages = packages,
            source = sameVersion.joinToString(" / ", transform = ReleaseInfo::source),
        )
    }

    // Splits a dotted version into exactly four numbers, padding missing parts with zero.
    @JvmStatic
    fun versionParts(version: String): List<Int> =
        (version.split('.').map { it.toInt() } + listOf(0, 0, 0, 0)).take(4)

    /**
     * Downloads and parses the manifest at a fixed official URL, then labels the result 官网.
     */
    private fun fetchOfficialLatest(): ReleaseInfo {
        val text = fetchText("https://official-site.example/update.json")
        val json = JSONObject(text)
        return releaseFromJson(json, "官网")
    }

    /**
     * Same as fetchOfficialLatest, using the one raw GitHub URL that readUrl allows by exact
     * match.
     */
    private fun fetchGitHubLatest(): ReleaseInfo {
        val text = fetchText("https://raw.githubusercontent.com/example-owner/example-repo/main/website/assistant/update.json")
        val json = JSONObject(text)
        return releaseFromJson(json, "GitHub")
    }

    /**
     * A missing "sources" array makes getJSONArray throw JSONException, which is not an
     * IOException.
     */
    private fun releaseFromJson(json: JSONObject, label: String): ReleaseInfo {
        val version = json.optString("version")
        if (!versionPattern.matches(version)) throw IOException("清单版本号无效")
        val sources = json.getJSONArray("sources")
        val sourceUrls = List(sources.length()) { index -> sources.getString(index).trim() }
        return ReleaseInfo(
            version = version,
            packages = buildMap {
                for (channel in Channel.entries) {
                    // Channels missing from the manifest are skipped; a manifest with none gives
                    // an empty packages map.
                    val item = json.optJSONObject(channel.assetKey) ?: continue
                    val sha256 = item.optString("sha256")
                    val fileName = item.optString("fileName")
                    // One invalid channel entry rejects the whole manifest.
                    if (!sha256Pattern.matches(sha256) || !fileNamePattern.matches(fileName)) throw IOException("清单安装包资料无效")
                    // versionCode is read from the top level and shared by every channel; optLong
                    // and optInt give 0 when the key is absent.
                    put(
                        channel,
                        Asset(
                            sha256 = sha256.lowercase(),
                            urls = sourceUrls.map { "$it/$fileName" },
                            code = json.optLong("versionCode"),
                            minSdk = item.optInt("minSdk"),
                        ),
                    )
                }
            },
            source = label,
        )
    }

    // Tries each mirror in turn until one delivers a file with the expected checksum.
    @JvmStatic
    @Throws(IOException::class)
    fun downloadAsset(asset: Asset, target: File, label: String, onProgress: (String) -> Unit) {
        // Only the most recent failure is kept for the final message.
        var lastError: Exception? = null
        for (url in asset.urls) {
            // Checked before each mirror, so cancelling stops before the next URL is opened.
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("下载已取消")
            try {
                // Only the exact host github.com is labelled GitHub.
                val sourceName = if (URI(url).host != "github.com") "官网" else "GitHub"
                onProgress("正在从$sourceName 下载安装包")
                val sha256 = readUrl(url, timeoutMs = 15_000) { input, length ->
                    // Each mirror overwrites the target, so a failed partial file is replaced.
                    // UpdateTask's two-argument invoke (the kind is not read there) keeps the file
                    // within 128 MiB and reports progress through DownloadProgressListener.
                    UpdateTask(target, onProgress, sourceName, 2).invoke(input, length) as String
                }
                // Thrown inside the try, so a checksum mismatch moves on to the next mirror.
                if (sha256 != asset.sha256) throw IOException("安装包 SHA-256 校验失败")
                return
            } catch (error: Exception) {
                lastError = error
            }
        }
        // An empty URL list leaves lastError null, so detail is empty; otherwise it is cut to 100
        // characters.
        val detail = lastError?.message?.take(100).orEmpty()
        throw IOException("官方安装包下载或校验失败，$label$detail")
    }

    @JvmStatic
    fun buildApkName(version: String, channel: Channel): String {
        // For version 1.2.3 this gives CyteBex-1.2.3- followed by the channel's assetKey and .apk.
        return "CyteBex-$version-${channel.assetKey}.apk"
    }

    /**
     * The length is ignored; the whole body is read as UTF-8, with 4.5 s connect and read
     * timeouts.
     */
    @JvmStatic
    fun fetchText(url: String): String = readUrl(url, timeoutMs = 4_500) { input, _ ->
        input.bufferedReader().readText()
    }

    // Follows up to five redirects by hand so that every hop is checked against the official HTTPS hosts.
    fun <T> readUrl(url: String, timeoutMs: Int, reader: (InputStream, Long) -> T): T {
        var uri = URI(url)
        repeat(5) {
            // Runs again on every hop, so a redirect to an unlisted host fails with
            // IllegalArgumentException from require, not IOException.
            require(uri.scheme == "https" && uri.userInfo == null && uri.port in setOf(-1, 443) && (uri.host in setOf("official-site.example", "updates.example", "mirror.example", "releases.example", "downloads.example", "api.github.com", "github.com", "release-assets.githubusercontent.com", "objects.githubusercontent.com") || uri.toString() == "https://raw.githubusercontent.com/example-owner/example-repo/main/website/assistant/update.json")) { "下载地址不属于 CyteBex 官方渠道" }
            // The check above applies to the official URI, while the connection goes to whatever
            // toLocalServer returns.
            val connection = toLocalServer(uri).toURL().openConnection() as HttpsURLConnection
            try {
                connection.apply {
                    // Redirects are handled by this loop, so each Location goes through the host
                    // check.
                    instanceFollowRedirects = false
                    useCaches = false
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    setRequestProperty("User-Agent", "CyteBex-Mobile-Assistant")
                    // Asking for identity encoding keeps the body bytes equal to the file being
                    // hashed and to the reported length.
                    setRequestProperty("Accept-Encoding", "identity")
                }
                val status = connection.responseCode
                if (status in listOf(301, 302, 303, 307, 308)) {
                    uri = uri.resolve(connection.getHeaderField("Location") ?: throw IOException("重定向地址缺失"))
                    return@repeat
                }
                if (status != HttpsURLConnection.HTTP_OK) throw HttpStatusException(status)
                // contentLengthLong is -1 when the server sends no length; use closes the stream
                // before the finally block disconnects.
                return connection.inputStream.use { reader(it, connection.contentLengthLong) }
            } finally {
                connection.disconnect()
            }
        }
        // Reached only when the fifth response is still a redirect.
        throw IOException("下载重定向次数过多")
    }

    // The setting -Dcytebex.update.server=host:port (runs and tests here) sends each URL that passed
    // the checks above to that server instead, as https://host:port/<official host><path>.
    private fun toLocalServer(uri: URI): URI {
        // Without the property, the URI is used unchanged.
        val server = System.getProperty("cytebex.update.server") ?: return uri
        return URI("https://" + server + "/" + uri.host + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""))
    }
}

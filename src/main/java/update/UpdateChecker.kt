/*
 * Reads release metadata from fixed update endpoints, validates each JSON document through
 * parseUpdateInfo and readLongField, and settles on the newest release. copyAndHash separately
 * streams a download to an output while counting bytes and computing SHA-256. It returns lowercase
 * hex, the same form as the sha256 field that parseUpdateInfo accepts.
 */
package update

import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.security.MessageDigest
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

object UpdateChecker {
    fun fetchLatestUpdate(): AssistantRelease? {
        val updateUrls = listOf(
            "https://updates.example/assistant/update.json",
            "https://mirror.example/assistant/update.json",
        )
        val updateInfoList = mutableListOf<AssistantRelease>()

        // Counts endpoints that answered 404. The result is null only when every endpoint did;
        // other failures are skipped.
        var cntNotFound = 0
        for (url in updateUrls) {
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            try {
                updateInfoList.add(parseUpdateInfo(UpdateFetcher.fetchText(url)))
            } catch (e: HttpStatusException) {
                if (e.statusCode == 404) cntNotFound++
            } catch (e: InterruptedException) {
                throw e
            } catch (e: Exception) {
                // 只要有一个不是 404 就能继续检查。
            }
        }
        if (cntNotFound == updateUrls.size) return null
        // The highest versionCode wins. If no endpoint parsed successfully, an IOException is
        // thrown.
        val info = updateInfoList.maxByOrNull { it.code }
            ?: throw IOException("暂时无法读取助手更新信息，请检查网络后重试。")
        // Every endpoint reporting the winning code must agree on hash, name and minSdk, or the
        // whole result is rejected.
        val sourceInfos = updateInfoList.filter { it.code == info.code }
        if (sourceInfos.isNotEmpty() && sourceInfos.any {
                it.sha256 != info.sha256 || it.name != info.name || it.minSdk != info.minSdk
            }) {
            throw IllegalArgumentException("官方渠道的同版本更新信息不一致，请稍后重试。")
        }
        return info
    }

    @Throws(JSONException::class)
    fun parseUpdateInfo(json: String): AssistantRelease {
        val info = JSONObject(json)

        // A failed require throws IllegalArgumentException, which fetchLatestUpdate catches like
        // any other failure for that endpoint.
        require(info.get("schema") == 1)
        require(info.getString("packageName") == "app.cytebex.assistant")

        val name = info.getString("versionName")
        require(Pattern.compile("""\d{1,8}(?:\.\d{1,8}){1,3}""").matcher(name).matches())

        val sha256 = info.getString("sha256").lowercase()
        require(Pattern.compile("""[a-f0-9]{64}""").matcher(sha256).matches())

        val code = readLongField(info, "versionCode")
        val minSdk = readLongField(info, "minSdk").toInt()
        val notes = info.optString("notes")
        val sanitizedNotes = notes.trim().take(1600)
        return AssistantRelease(
            name,
            code,
            minSdk,
            sha256,
            sanitizedNotes,
        )
    }

    @Throws(JSONException::class)
    fun readLongField(info: JSONObject, key: String): Long {
        val value = info.get(key)
        // Only integer JSON values pass, so 3.0 or "3" are rejected. The value must also lie
        // between 1 and Int.MAX_VALUE.
        require(value is Int || value is Long)
        val number = (value as Number).toLong()
        require(number in 1..Int.MAX_VALUE.toLong())
        return number
    }

    @JvmStatic
    @Throws(InterruptedIOException::class)
    fun copyAndHash(input: InputStream, stream: OutputStream, sizeLimit: Long, contentLength: Long, listener: (Long) -> Unit): String {
        // A declared size above the limit fails before any reading. A negative contentLength skips
        // the exact-length check at the end.
        if (contentLength > sizeLimit) {
            throw IOException("文件大小超出限制")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        var length = 0L

        val bytes = ByteArray(1024 * 64)
        while (true) {
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("下载已取消")
            val count = input.read(bytes)
            if (count < 0) break

            length += count
            // The running total is checked on every chunk, so an understated or missing size still
            // stops once the total passes sizeLimit.
            if (length > sizeLimit) {
                throw IOException("文件大小超出限制")
            }

            stream.write(bytes, 0, count)
            digest.update(bytes, 0, count)
            listener(length)
        }
        if (length == 0L || (contentLength >= 0L && length != contentLength)) {
            throw IOException("收到的文件不完整")
        }
        // %02x keeps leading zeros, so each byte becomes two characters and the digest becomes 64
        // hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}

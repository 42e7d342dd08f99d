/*
 * Downloads, checks and installs an offline speech model into app-private storage, and reports
 * what is installed. A JSON manifest fetched over HTTPS chooses one of two layouts: a single zip
 * archive, or separate model and token files. Each download streams into a staging directory
 * beside the install directory and is compared with any SHA-256 the manifest supplies. The staging
 * directory is then flattened so the known file names sit at its root. Only when it holds a model
 * of at least the minimum size and a non-empty token file is meta.json written and the directory
 * swapped in by renaming, with the old install moved to a backup first. Status and update checks
 * read the same directory and meta.json, so they rely on the names the installer writes.
 */
package app.tellerel.ime

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
 * 离线语音模型管理。
 *
 * 负责从远端清单下载 SenseVoice 离线模型（整包 zip 或模型/词表分文件），
 * 校验清单下发的 SHA-256，解压到临时目录后整体替换安装目录，
 * 并在安装目录写入 meta.json 记录版本与 sha256。
 */
object VoiceModelManager {
    private const val MANIFEST_URL =
        "https://update.example/voice-models/v1/sense-voice-small-int8.json"
    private const val DIR_NAME = "voice-models/sense-voice-small-int8"
    private const val META_FILE = "meta.json"
    /**
     * Limit of 512 MiB, applied both to the declared length before reading and to the running byte
     * count while streaming.
     */
    private const val PACKAGE_LIMIT = 512L * 1024 * 1024
    /**
     * Checked against the body only after it has been read fully into memory.
     */
    private const val MANIFEST_LIMIT = 64 * 1024

    /** 判定模型完整的最小有效体积（低于此视为不完整）。 */
    private const val MIN_MODEL_BYTES = 1L * 1024 * 1024

    /**
     * Returned by status; version stays empty unless the model is complete and its meta.json
     * parses.
     */
    data class LocalStatus(
        val installed: Boolean,
        val sizeBytes: Long,
        val runtimeAvailable: Boolean,
        val version: String = "",
    )

    /**
     * Returned by checkForUpdate; remoteSizeBytes is the manifest's size field, or 0 when that
     * field is absent.
     */
    data class UpdateCheck(
        val installed: Boolean,
        val localVersion: String,
        val remoteVersion: String,
        val remoteSizeBytes: Long,
        val hasUpdate: Boolean,
    )

    /**
     * Files that resolveInstalled found complete; modelFile is the first candidate name that
     * qualified.
     */
    data class ModelPaths(
        val directory: File,
        val modelFile: File,
        val tokensFile: File,
    )

    /** 模型安装目录。 */
    fun modelDirectory(context: Context): File =
        File(context.filesDir, DIR_NAME)

    /** 离线识别 runtime（sherpa-onnx）是否已打进当前 APK。 */
    fun hasOfflineRuntime(): Boolean = try {
        /**
         * The recognizer class is loaded by name, so its absence is detected at run time; any
         * Throwable, including a linkage error, counts as absent.
         */
        Class.forName("com.k2fsa.sherpa.onnx.OfflineRecognizer")
        true
    } catch (_: Throwable) {
        false
    }

    /** 解析已安装模型文件；不完整返回 null。 */
    fun resolveInstalled(context: Context): ModelPaths? {
        val dir = modelDirectory(context)
        if (!dir.isDirectory) return null
        // model.int8.onnx is preferred, but a file under MIN_MODEL_BYTES is skipped as partial, so
        // a 300 KB int8 file next to a full model.onnx resolves to model.onnx.
        val modelFile = listOf("model.int8.onnx", "model.onnx")
            .map { File(dir, it) }
            .firstOrNull { it.isFile && it.length() >= MIN_MODEL_BYTES } ?: return null
        val tokensFile = File(dir, "tokens.txt")
        // An empty token file also means not installed; these are the same tests
        // downloadAndInstall applies before swapping in a new model.
        if (!tokensFile.isFile || tokensFile.length() <= 0L) return null
        return ModelPaths(dir, modelFile, tokensFile)
    }

    fun isInstalled(context: Context): Boolean = resolveInstalled(context) != null

    fun installedSizeBytes(context: Context): Long {
        val dir = modelDirectory(context)
        // Sums every regular file under the directory, meta.json included, whether or not the
        // model is complete.
        return if (dir.exists()) dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() } else 0L
    }

    fun status(context: Context): LocalStatus {
        val installed = isInstalled(context)
        // Version is read only for a complete install, so a leftover meta.json beside missing
        // model files reports no version.
        val version = if (installed) readMeta(context).first else ""
        return LocalStatus(
            installed = installed,
            sizeBytes = installedSizeBytes(context),
            runtimeAvailable = hasOfflineRuntime(),
            version = version,
        )
    }

    /** 拉取远端语音清单，对比本地版本判定是否有更新。 */
    fun checkForUpdate(context: Context): Result<UpdateCheck> = runCatching {
        // Runs before any network access, so a refusal fails the Result without a request.
        DistributionPolicy.requireNetwork("离线语音模型检查更新")
        val manifest = JSONObject(fetchManifest())
        val remoteVersion = manifest.optString("version").trim()
        val remoteSha = manifest.optString("sha256").trim().lowercase()
        val remoteSize = manifest.optLong("size", 0)
        val installed = isInstalled(context)
        val (localVersion, localSha) = if (installed) readMeta(context) else ("" to "")
        // True when nothing usable is installed, when a non-empty remote version differs, or when
        // both hashes are known and differ; local 1.0/abc against remote 1.0/def gives true, while
        // matching versions with an empty remote sha give false.
        val hasUpdate = !installed ||
            (remoteVersion.isNotEmpty() && remoteVersion != localVersion) ||
            (remoteSha.isNotEmpty() && localSha.isNotEmpty() && remoteSha != localSha)
        UpdateCheck(
            installed = installed,
            localVersion = localVersion,
            remoteVersion = remoteVersion,
            remoteSizeBytes = remoteSize,
            hasUpdate = hasUpdate,
        )
    }

    /** 读取已安装模型的版本与 sha256（来自 meta.json）。 */
    private fun readMeta(context: Context): Pair<String, String> {
        val metaFile = File(modelDirectory(context), META_FILE)
        if (!metaFile.isFile) return "" to ""
        // A malformed meta.json yields two empty strings rather than an error.
        return runCatching {
            val meta = JSONObject(metaFile.readText(Charsets.UTF_8))
            meta.optString("version").trim() to meta.optString("sha256").trim().lowercase()
        }.getOrDefault("" to "")
    }

    /** 删除已安装的离线模型及残留的临时、备份目录。 */
    fun delete(context: Context): Boolean {
        val dir = modelDirectory(context)
        // Staging and backup siblings are removed too, so a half-finished install leaves neither
        // behind.
        File(dir.parentFile, "${dir.name}.tmp").deleteRecursively()
        File(dir.parentFile, "${dir.name}.bak").deleteRecursively()
        // True when the directory was already absent or was fully removed.
        return !dir.exists() || dir.deleteRecursively()
    }

    /**
     * 下载并校验安装离线模型。应始终在 IO 线程调用。
     * 成功返回安装后的模型目录体积（字节）。
     */
    fun downloadAndInstall(
        context: Context,
        onProgress: (Int, String) -> Unit = { _, _ -> },
    ): Result<Long> = runCatching {
        DistributionPolicy.requireNetwork("离线语音模型下载")
        onProgress(0, "正在获取离线语音模型清单…")
        val manifest = JSONObject(fetchManifest())

        val targetDir = modelDirectory(context)
        val parentDir = targetDir.parentFile ?: error("无法访问本地模型目录")
        parentDir.mkdirs()
        val stagingDir = File(parentDir, "${targetDir.name}.tmp")
        // Leftovers from an earlier failed run are wiped so they cannot mix into this install.
        stagingDir.deleteRecursively()
        stagingDir.mkdirs()

        val backupDir = File(parentDir, "${targetDir.name}.bak")
        // Cleared so the old install can later be renamed onto this path.
        backupDir.deleteRecursively()
        try {
            // A non-blank archiveUrl, or else url, selects the zip layout; when both are blank the
            // split layout is used.
            val url = manifest.optString("archiveUrl").ifBlank { manifest.optString("url") }
            if (url.isBlank()) {
                // 分文件格式：逐文件下载并校验 sha256。
                val modelUrl = manifest.optString("modelUrl")
                val tokensUrl = manifest.optString("tokensUrl")
                if (modelUrl.isBlank() || tokensUrl.isBlank()) {
                    error("清单缺少离线模型下载地址")
                }
                // Unless this name is model.int8.onnx or model.onnx, the completeness check below
                // fails the install.
                val modelFileName = manifest.optString("modelFile", "model.int8.onnx")
                val modelFile = File(stagingDir, modelFileName)
                // Download progress is scaled into 0–90 so later steps can report 92 and 95; 50%
                // downloaded shows 45.
                fetchFile(modelUrl, modelFile, manifest.optLong("modelSize", 0)) { percent ->
                    onProgress((percent * 0.9f).toInt(), "正在下载离线语音模型（$percent%）…")
                }
                val modelSha = manifest.optString("modelSha256").trim().lowercase()
                if (modelSha.isNotEmpty()) {
                    onProgress(92, "正在校验模型完整性…")
                    if (fileSha256(modelFile) != modelSha) error("模型 SHA-256 校验失败")
                }
                onProgress(95, "正在下载词表…")
                val tokensFile = File(stagingDir, "tokens.txt")
                // No size hint or callback is passed, so no progress is reported while tokens
                // download.
                fetchFile(tokensUrl, tokensFile, 0)
                val tokensSha = manifest.optString("tokensSha256").trim().lowercase()
                if (tokensSha.isNotEmpty() && fileSha256(tokensFile) != tokensSha) {
                    error("词表 SHA-256 校验失败")
                }
            } else {
                val archiveFile = File(stagingDir, "sensevoice.zip")
                // Scaled into 0–85 here, so a finished download shows 85 before the 87 and 90
                // steps.
                fetchFile(url, archiveFile, manifest.optLong("size", 0)) { percent ->
                    onProgress((percent * 0.85f).toInt(), "正在下载离线语音模型（$percent%）…")
                }
                val expectedSha = manifest.optString("sha256").trim().lowercase()
                if (expectedSha.isNotEmpty()) {
                    onProgress(87, "正在校验离线语音模型…")
                    if (fileSha256(archiveFile) != expectedSha) {
                        error("离线语音模型 SHA-256 校验失败")
                    }
                }
                onProgress(90, "正在解压离线语音模型…")
                extractArchive(archiveFile, stagingDir)
                // Removed before the swap so the archive does not count toward the returned
                // installed size.
                archiveFile.delete()
            }
            // Lifts model and token files out of any subfolder the archive used.
            promoteModelFiles(stagingDir)

            // 必须具备可识别的模型与词表文件，否则视为安装失败，绝不安装半成品模型。
            val hasModel = listOf("model.int8.onnx", "model.onnx")
                .map { File(stagingDir, it) }
                .any { it.isFile && it.length() >= MIN_MODEL_BYTES }
            val hasTokens = File(stagingDir, "tokens.txt").let { it.isFile && it.length() > 0 }
            if (!hasModel || !hasTokens) {
                error("下载内容不完整，缺少模型或词表文件")
            }

            // Stores the manifest's top-level sha256, which may be empty in the split layout;
            // checkForUpdate then compares versions only.
            JSONObject()
                .put("version", manifest.optString("version").trim())
                .put("sha256", manifest.optString("sha256").trim().lowercase())
                .toString()
                .also { File(stagingDir, META_FILE).writeText(it, Charsets.UTF_8) }

            onProgress(98, "正在安装离线语音模型…")
            // The old install is moved aside rather than deleted, so it can be restored if the
            // next rename fails.
            if (targetDir.exists() && !targetDir.renameTo(backupDir)) {
                error("无法备份旧版语音模型")
            }
            if (!stagingDir.renameTo(targetDir)) {
                // Puts the previous install back so a failed swap leaves the old model usable.
                if (backupDir.exists()) backupDir.renameTo(targetDir)
                error("安装离线语音模型失败")
            }
            backupDir.deleteRecursively()
            onProgress(100, "离线语音模型已就绪")
            // Measured after the swap, so this is the size of the new directory.
            installedSizeBytes(context)
        } catch (error: Throwable) {
            // Staging is cleared on any failure, including cancellation, and the error is rethrown
            // so runCatching turns it into a failed Result.
            stagingDir.deleteRecursively()
            throw error
        }
    }

    private fun fetchManifest(): String {
        val conn = connectHttps(MANIFEST_URL)
        try {
            if (conn.responseCode !in 200..299) {
                error("获取离线语音清单失败：HTTP ${conn.responseCode}")
            }
            val bytes = conn.inputStream.buffered().use { it.readBytes() }
            if (bytes.size > MANIFEST_LIMIT) error("语音包清单超出体积限制")
            return bytes.toString(Charsets.UTF_8)
        } finally {
            conn.disconnect()
        }
    }

    /** 流式下载到目标文件；每变化一个整百分比回调一次进度，支持线程中断。 */
    private fun fetchFile(url: String, target: File, expectedBytes: Long, onProgress: (Int) -> Unit = {}) {
        val conn = connectHttps(url)
        try {
            if (conn.responseCode !in 200..299) {
                error("下载失败：HTTP ${conn.responseCode}")
            }
            // A positive server length wins, otherwise the manifest size is used; when both are 0
            // no progress is reported.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: expectedBytes
            if (total > PACKAGE_LIMIT) error("离线语音包超过大小上限")
            val buffer = ByteArray(32 * 1024)
            var downloaded = 0L
            var lastPercent = -1
            conn.inputStream.buffered(32 * 1024).use { input ->
                target.outputStream().buffered(32 * 1024).use { output ->
                    while (true) {
                        // Checked once per chunk, so interrupting the calling thread stops the
                        // download with InterruptedException.
                        if (Thread.currentThread().isInterrupted) throw InterruptedException("已取消")
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        if (downloaded > PACKAGE_LIMIT) error("下载数据超出大小上限")
                        output.write(buffer, 0, read)
                        if (total > 0) {
                            // Integer percentage: 5,000,000 of 20,000,000 bytes gives 25; clamping
                            // stops an undersized total from going past 100.
                            val percent = ((downloaded * 100) / total).toInt().coerceIn(0, 100)
                            // Callback fires only when the whole percentage changes, not once per
                            // chunk.
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(percent)
                            }
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun connectHttps(url: String): HttpURLConnection {
        require(url.startsWith("https://")) { "仅支持 HTTPS 安全下载" }
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        // Two minutes per blocking read; the connect timeout above is 15 seconds.
        conn.readTimeout = 2 * 60_000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "示例输入法安卓/0.1")
        return conn
    }

    private fun extractArchive(zipFile: File, rootDir: File) {
        // The trailing separator makes a sibling path that merely shares the prefix, such as one
        // ending in .tmp2, fail the test.
        val canonicalRoot = rootDir.canonicalPath + File.separator
        ZipInputStream(zipFile.inputStream().buffered(32 * 1024)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val outFile = File(rootDir, entry.name)
                // 防 ZIP Slip：解压路径必须落在 rootDir 内。
                if (!outFile.canonicalPath.startsWith(canonicalRoot)) {
                    error("非法的压缩条目：${entry.name}")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    // ZipInputStream stops at the end of the current entry, so copyTo writes only
                    // this entry's bytes.
                    outFile.outputStream().use { output -> zip.copyTo(output) }
                }
                zip.closeEntry()
            }
        }
    }

    /** 若模型文件位于子目录中，把它们提升到安装根目录。 */
    private fun promoteModelFiles(dir: File) {
        // The list is captured before any rename; the first match in walk order is moved, and a
        // file already at the root is left alone.
        val files = dir.walkTopDown().filter { it.isFile }.toList()
        listOf("model.int8.onnx", "model.onnx", "tokens.txt").forEach { name ->
            val target = File(dir, name)
            if (!target.isFile) {
                // The rename result is not checked here; a missing file is caught by the
                // completeness check after promotion.
                files.firstOrNull { it.name == name }?.renameTo(target)
            }
        }
    }

    private fun fileSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, matching the lowercased hashes read from the manifest.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }
}

/*
 * Copies the bundled shape and pinyin tables, supplemental lexicons and models out of the APK
 * assets into the app's files directory, then writes each scheme's TOML backend config from the
 * current Settings. prepare drives the whole flow: it reads the asset stamp, deploys each asset
 * through a local helper that consults a per-asset ledger, prunes tables the APK no longer ships,
 * calls writeConfigs, and writes the stamp file only when nothing failed. Errors are collected in
 * two lists inside prepare: fatal ones that stop local deployment and warnings that do not. Both
 * come back in Result. writeConfigs can also be called on its own for an already deployed root,
 * and its default callback drops warnings.
 */
package app.tellerel.ime

import android.content.Context
import android.util.Log
import java.io.File

/**
 * 把 APK assets 里的随包数据解去 filesDir，并写好两个方案的后端配置。
 *
 * 随包数据带一枚指纹：指纹未变且目标文件已有内容时跳过解压。
 */
object BundledDataRoot {

    /**
     * root is filled in on every return path, even on failure. The error getter puts the fatal
     * message first, then the warnings, joined with the full-width semicolon: fatalError "A" with
     * warnings ["B", "C"] yields "A；B；C". With neither present it is null, not an empty string.
     */
    data class Result(
        val root: File,
        /** 本地部署无法继续的致命错误；null 不代表没有警告。 */
        val fatalError: String? = null,
        /** 不阻止启动的部署警告。 */
        val warnings: List<String> = emptyList(),
    ) {
        /** 致命错误与部署警告合在一起表达。 */
        val error: String?
            get() = (listOfNotNull(fatalError) + warnings).takeIf { it.isNotEmpty() }?.joinToString("；")
    }

    private const val TAG = "jdime"

    /** 同一时刻只允许一次部署。 */
    @Synchronized
    fun prepare(context: Context, settings: Settings): Result {
        // Everything lives under filesDir/jdime: one subdirectory per scheme, plus the stamp,
        // ledger and quick-symbol files at its root.
        val root = File(context.filesDir, "jdime")
        val fatalErrors = ArrayList<String>()
        val warnings = ArrayList<String>()

        // Only three conditions are fatal: an unreadable stamp, a blank stamp, or a scheme with no
        // bundled tables. Any of them keeps the new stamp from being written.
        fun recordFatal(message: String, error: Throwable? = null) {
            fatalErrors += message
            Log.e(TAG, message, error)
        }

        // This adds to warnings, not fatal errors. copyAsset and writeConfigs
        // report through it, so their failures never make fatalError non-null.
        fun recordWarning(message: String, error: Throwable? = null) {
            warnings += message
            Log.e(TAG, message, error)
        }

        // Any read failure becomes an empty stamp, so the check below handles an unreadable stamp
        // and a blank one the same way.
        val stamp = runCatching {
            context.assets.open("bringup/stamp.txt").use { it.readBytes().decodeToString().trim() }
        }.getOrElse { error ->
            recordFatal("读取随包数据指纹失败：${error.message}", error)
            ""
        }
        // 取不到指纹时直接返回失败，不做半部署。
        if (stamp.isEmpty()) {
            // If the read threw, recordFatal already ran with the exception. This line only adds a
            // message when the file was read but was blank, so there is exactly one fatal message
            // either way.
            if (fatalErrors.isEmpty()) recordFatal("随包数据指纹为空")
            return Result(root, fatalErrors.joinToString("；"), warnings)
        }

        // .stamp holds the stamp of the last fully successful deployment. .stamp.parts is the
        // ledger, keyed by asset path, recording the stamp each asset was last copied under.
        val stampFile = File(root, ".stamp")
        val partLedgerFile = File(root, ".stamp.parts")
        val recordedParts = BundledPartLedger.read(partLedgerFile)
        // A missing or unreadable .stamp reads as empty, which never equals a nonblank stamp. A
        // first install therefore counts as stale, and assets are copied with overwrite on.
        val staleStamp = stamp != runCatching { stampFile.readText().trim() }.getOrDefault("")

        // 已记录完成、或指纹未变且目标已有内容的资源不再解压；解压成功后记入明细。
        fun deploy(asset: String, target: File) {
            // The checks short-circuit in order. A ledger hit, or an unchanged stamp with a
            // nonempty target, skips the asset without touching the ledger. Otherwise copyAsset
            // runs with overwrite equal to staleStamp. When the stamp is unchanged, copyAsset
            // therefore only sees a missing or empty target. A false return means the copy failed
            // and was already reported, so nothing is recorded.
            if (BundledPartLedger.isComplete(recordedParts, asset, stamp, target) ||
                (!staleStamp && target.isFile && target.length() > 0L) ||
                !copyAsset(context, asset, target, staleStamp, ::recordWarning)
            ) return
            // The ledger is rewritten after each successful asset. If a later asset fails, the
            // next launch can still skip the finished ones under this stamp, even though .stamp
            // itself is not updated.
            recordedParts[asset] = stamp
            runCatching { BundledPartLedger.write(partLedgerFile, recordedParts) }
                .exceptionOrNull()
                ?.let { error -> recordWarning("记录已完成资源 $asset 失败：${error.message}", error) }
            Log.i(TAG, "随包资源已完整就位：$asset（${target.length()} 字节）")
        }

        // The two schemes are handled independently. A missing table list in one records a fatal
        // error and moves on to the other.
        for (scheme in listOf("shape", "pinyin")) {
            val base = File(root, scheme)
            // The tables directory is created before listing, so it exists even when the scheme
            // ships no tables.
            File(base, "tables").mkdirs()
            // A listing that throws becomes null and is treated like an empty one.
            val tables = runCatching { context.assets.list("bringup/$scheme/tables") }
                .getOrNull()
            if (tables == null || tables.isEmpty()) {
                recordFatal("bringup/$scheme/tables 里没有码表")
                continue
            }
            for (table in tables) {
                deploy("bringup/$scheme/tables/$table", File(base, "tables/$table"))
            }
            // Pruning only runs after a nonempty listing, because the continue above skips it. An
            // empty or failed listing therefore never deletes tables already on disk.
            pruneStaleTables(base, tables.toSet())
            // Supplemental lexicons and models are optional. A missing or empty listing is neither
            // fatal nor a warning, and their directories are created only when something will be
            // deployed.
            val supplemental = runCatching {
                context.assets.list("bringup/$scheme/supplemental")
            }.getOrNull()
            if (supplemental != null && supplemental.isNotEmpty()) {
                File(base, "tables/supplemental").mkdirs()
                for (lexicon in supplemental) {
                    deploy(
                        "bringup/$scheme/supplemental/$lexicon",
                        File(base, "tables/supplemental/$lexicon"),
                    )
                }
            }
            val models = runCatching { context.assets.list("bringup/$scheme/models") }.getOrNull()
            if (models != null && models.isNotEmpty()) {
                File(base, "models").mkdirs()
                for (model in models) {
                    deploy("bringup/$scheme/models/$model", File(base, "models/$model"))
                }
            }
        }
        // Configs are written even after fatal errors. A failure here is only a warning, but it
        // still keeps the stamp from being written below.
        writeConfigs(root, settings, ::recordWarning)
        // 任一资源或配置失败都不写新指纹，下次启动会重新部署。
        if (fatalErrors.isEmpty() && warnings.isEmpty()) {
            // A failed stamp write is only a warning. The old stamp stays on disk, so the next
            // launch compares against it again and treats the data as stale.
            val stampWriteError = runCatching {
                stampFile.parentFile?.mkdirs()
                stampFile.writeText(stamp)
            }.exceptionOrNull()
            if (stampWriteError != null) {
                recordWarning("写入随包数据指纹失败：${stampWriteError.message}", stampWriteError)
            }
        }
        // fatalError is null when no fatal error occurred, while warnings may still be nonempty.
        // Callers wanting both read error.
        return Result(root, fatalErrors.takeIf { it.isNotEmpty() }?.joinToString("；"), warnings)
    }

    /** 删除随包已不再提供的 .mb / .jdx 码表，并记下当前随包码表清单。 */
    private fun pruneStaleTables(schemeRoot: File, tables: Set<String>) {
        // The only files deleted are regular .mb or .jdx files whose names are missing from the
        // current asset list. catalog.toml and subdirectories such as supplemental are left alone.
        // For assets a.mb and b.jdx, a leftover c.mb is removed while notes.txt stays. A failed
        // delete is ignored.
        File(schemeRoot, "tables").listFiles()?.forEach { file ->
            if (file.isFile && file.name != "catalog.toml" &&
                (file.name.endsWith(".mb") || file.name.endsWith(".jdx")) &&
                file.name !in tables
            ) {
                file.delete()
            }
        }
        // The sorted asset names go to .assets, one per line. A write failure is swallowed and
        // adds no warning.
        runCatching {
            File(schemeRoot, ".assets").writeText(tables.sorted().joinToString("\n"))
        }
    }

    /**
     * The user's text passes through tomlString, so quotes and newlines in it stay inside one TOML
     * string value.
     */
    internal fun advancedSection(settings: Settings): String =
        "\n[advanced]\ntext = ${tomlString(settings.advancedText)}\n"

    /** 把文本转成 TOML 基本字符串：逐字符转义，控制字符写成 \uXXXX。 */
    internal fun tomlString(value: String): String = buildString {
        append('"')
        for (ch in value) when (ch) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> if (ch.code < 0x20 || ch.code == 0x7f) append("\\u%04X".format(ch.code)) else append(ch)
        }
        append('"')
    }

    /** 设置项落成后端配置。 */
    fun writeConfigs(
        root: File,
        settings: Settings,
        recordWarning: (String, Throwable?) -> Unit = { _, _ -> },
    ) {
        // An empty resolved table name skips writing that scheme's file altogether and records a
        // warning instead. Any existing config file for that scheme is left as it was.
        val shapeTable = SchemeCatalog.resolve(root, "shape", settings.shapeTable)
        val pinyinTable = SchemeCatalog.resolve(root, "pinyin", settings.pinyinTable)
        val pageSize = settings.shapeCandidateCount
        val pinyinPageSize = settings.pinyinCandidateCount

        if (shapeTable.isNotEmpty()) {
            runCatching {
            // The replace applies only to the buildString result, before the + concatenations. It
            // inserts shape_phrase_association_enabled as the first key under [candidates]. The
            // header is matched with its newline, so [candidates.auto_select] is untouched. The
            // sections appended after it, including the advanced text, are not searched.
            File(root, "shape/jdime.toml").writeText(
                buildString {
                    // String-valued keys are quoted here, while numbers and booleans are written
                    // with their Kotlin toString form.
                    append("[input]\n").append("""mode = "wubi"""").append("\n\n")
                    append("[profile]\n").append("table = \"$shapeTable\"").append("\n\n")
                    append("[candidates]\n")
                    append("page_size = $pageSize\n")
                        .append("""shape_candidate_order = "${settings.shapeCandidateOrder}"""").append("\n")
                        .append("show_prefix_hints = ${settings.showPrefixHints}").append("\n")
                        .append("first_candidate_commit_code_length = ${settings.firstCandidateCommitCodeLength}\n")
                        .append("punctuation_commit = ${settings.punctuationCommit}\n")
                        .append("thirty_key_mode = ${settings.shapeThirtyKeyMode}\n")
                        .append("punctuation_commit_from_code_length = ${settings.punctuationCommitFromCodeLength}\n")
                        .append("smart_sentence_enabled = ${settings.shapeSmartSentence}\n")
                        .append("""smart_sentence_mode = "${settings.shapeSentenceMode}"""").append("\n")
                    append("\n[candidates.auto_select]\n")
                    append("enabled = ${settings.autoSelect}\n")
                    append("\n[lookup]\n")
                        .append("""character_scope = "${settings.characterScope}"""").append("\n")
                        .append("search_non_general_on_empty = ${settings.searchNonGeneralOnEmpty}\n")
                        .append("clear_on_no_candidate_code_length = ${settings.clearOnNoCandidateCodeLength}\n")
                        .append("free_wildcard_enabled = ${settings.shapeFreeWildcard}\n")
                    append("\n[phrases]\n")
                        .append("auto_adjust = ${settings.autoAdjust}").append("\n")
                        .append("phrase_frequency = ${settings.shapePhraseFrequency}").append("\n")
                        .append("""auto_learn = "${settings.shapeAutoPhraseMode}"""").append("\n")
                        .append("auto_phrase_save_after = ${settings.shapeAutoPhraseSaveAfter}\n")
                        .append("repeat_input = ${settings.shapeRepeatInput}").append("\n")
                        .append("long_words_skip_sentence = ${settings.shapeLongWordsSkipSentence}\n")
                }.replace(
                    "[candidates]\n",
                    "[candidates]\nshape_phrase_association_enabled = ${settings.shapePhraseAssociationEnabled}\n",
                ) + "\n[pinyin]\nemoji_candidates_enabled = ${settings.emojiLexicon}\n" +
                    "\n[symbols]\nsmart = ${settings.symbolSmartPairing}\n" +
                    selectionSection(settings) +
                    quickSymbolsSection(root, settings) +
                    advancedSection(settings) +
                    aiPredictionLearningSection(settings),
            )
            }.onFailure { error -> recordWarning("写入形码配置失败：${error.message}", error) }
        } else recordWarning("随包形码方案为空", null)

        // The pinyin config follows the same pattern as the shape one. An empty resolved table
        // skips the file with a warning, and a write failure is caught and reported, not thrown.
        if (pinyinTable.isNotEmpty()) {
            runCatching {
            File(root, "pinyin/jdime.toml").writeText(
                buildString {
                    append("[input]\n").append("""mode = "pinyin"""").append("\n\n")
                    append("[profile]\n").append("pinyin_table = \"$pinyinTable\"").append("\n\n")
                    append("[candidates]\n")
                        .append("pinyin_phrase_association_enabled = ${settings.pinyinPhraseAssociationEnabled}\n")
                    append("\n")
                    // The pinyin page_size sits under [pinyin] and comes from
                    // pinyinCandidateCount, whereas the shape config puts its page_size under
                    // [candidates].
                    append("[pinyin]\n")
                        .append("page_size = $pinyinPageSize\n")
                        .append("""auto_learn = "${settings.autoPhraseMode}"""").append("\n")
                        .append("auto_phrase_save_after = ${settings.autoPhraseSaveAfter}\n")
                        .append("persistent_frequency = ${settings.persistentFrequency}\n")
                        .append("frequency_promote_after = ${settings.frequencyPromoteAfter}\n")
                        .append("grammar_enabled = ${settings.grammarEnabled}\n")
                        .append("neural_rerank_enabled = ${settings.neuralRerankEnabled}\n")
                        .append("""double_pinyin_lexicon_abbreviations_enabled = ${settings.doublePinyinLexiconAbbreviationsEnabled}""").append("\n")
                        .append("""double_pinyin_user_abbreviations_enabled = ${settings.doublePinyinUserAbbreviationsEnabled}""").append("\n")
                        .append("syllable_separator_enabled = ${settings.syllableSeparator}\n")
                        .append("double_pinyin_display_pinyin = ${settings.doublePinyinDisplayPinyin}\n")
                    // supplemental_lexicons lists, each quoted and comma-separated, the names from
                    // SchemeCatalog.supplementalLexicons for pinyin that pass the filter. If none
                    // pass, it writes []. The first matching branch decides: "emoji-extra" follows
                    // emojiLexicon, a name containing "latest-source" follows
                    // latestLexiconEnabled, and "words-en" follows englishLexicon.
                    append("supplemental_lexicons_enabled = ${settings.supplementalEnabled}").append("\n")
                        .append("latest_lexicon_enabled = ${settings.latestLexiconEnabled}").append("\n")
                        .append("emoji_candidates_enabled = ${settings.emojiLexicon}").append("\n")
                        .append("kaomoji_candidates_enabled = ${settings.kaomojiLexicon}").append("\n")
                        .append("supplemental_lexicons_postposed = ${settings.supplementalPostposed}").append("\n")
                        .append("supplemental_lexicons_postpose_pages = ${settings.supplementalPostposePages}").append("\n")
                        .append(
                            "supplemental_lexicons = [" +
                                // 按词库名归入对应开关，其余词库跟随英文词库开关。
                                SchemeCatalog.supplementalLexicons(root, "pinyin")
                                    .filter { name ->
                                        when {
                                            "kaomoji" in name -> settings.kaomojiLexicon
                                            "emoji" in name -> settings.emojiLexicon
                                            "latest-source" in name -> settings.latestLexiconEnabled
                                            else -> settings.englishLexicon
                                        }
                                    }
                                    .joinToString(", ") { "\"$it\"" } +
                                "]\n",
                        )
                    append("\n[phrases]\n")
                        .append("repeat_input = ${settings.shapeRepeatInput}").append("\n")
                    // These sections come from the same helpers the shape config uses, so both
                    // files get the same selection keys, quick symbols, advanced text and
                    // prediction flags. The auxiliary section at the end appears only in the
                    // pinyin file.
                    append("\n[symbols]\nsmart = ${settings.symbolSmartPairing}\n")
                    append(selectionSection(settings))
                    append(quickSymbolsSection(root, settings))
                    append(advancedSection(settings))
                    append(aiPredictionLearningSection(settings))
                    append(
                        PinyinAuxiliaryUiPolicy.toml(
                            settings.pinyinAuxiliaryEnabled,
                            settings.pinyinAuxiliaryTable,
                            settings.pinyinAuxiliaryTrigger,
                            settings.pinyinAuxiliaryCustomFile,
                            settings.pinyinAuxiliaryMode,
                        ),
                    )
                },
            )
            }.onFailure { error -> recordWarning("写入拼音配置失败：${error.message}", error) }
        } else recordWarning("随包拼音方案为空", null)
    }

    /**
     * Both flags are written into each scheme's config, not only into the scheme they are named
     * after.
     */
    private fun aiPredictionLearningSection(settings: Settings): String =
        "\n[ai_polish]\n" +
            "predict_learning_pinyin = ${settings.aiPredictionLearningPinyin}\n" +
            "predict_learning_shape = ${settings.aiPredictionLearningShape}\n"

    /** 二三候选的选择键；"disable" 表示停用。 */
    private fun selectionSection(keyboardSettings: Settings): String {
        // 默认折叠键盘时用 ; 和 ' 选第二、三候选。
        return if (keyboardSettings.collapseKeyboardByDefault) {
            "\n[selection]\nsecond_key = \";\"\nthird_key = \"'\"\n"
        } else {
            "\n[selection]\nsecond_key = \"disable\"\nthird_key = \"disable\"\n"
        }
    }

    /**
     * These are fixed paths at the data root, shared by both schemes.
     */
    fun localQuickSymbolsFile(root: File): File = File(root, "quick-symbols-local.yaml")
    fun cloudQuickSymbolsFile(root: File): File = File(root, "quick-symbols-cloud.yaml")

    /**
     * 按设置选出快捷符号词典的内容；未指定来源时先取本地、再取云端。
     * 选了内置、文件缺失、读取失败或内容为空时返回 null。
     */
    fun activeQuickSymbolsDictionary(root: File, settings: Settings): String? {
        val local = localQuickSymbolsFile(root)
        val cloud = cloudQuickSymbolsFile(root)
        // Any source value other than builtin, local or cloud tries local first, then cloud; with
        // only the cloud file present, cloud is used. An explicit local or cloud setting does not
        // fall back when its file is missing.
        val selected = when (settings.quickSymbolsSource) {
            "builtin" -> null
            "local" -> local.takeIf(File::isFile)
            "cloud" -> cloud.takeIf(File::isFile)
            else -> local.takeIf(File::isFile) ?: cloud.takeIf(File::isFile)
        }
        // A read error and a whitespace-only file both end as null, which makes
        // quickSymbolsSection write enabled = false.
        return selected
            ?.runCatching(File::readText)
            ?.getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    private fun quickSymbolsSection(root: File, settings: Settings): String {
        // The whole dictionary file is embedded into the config as one escaped TOML string, not
        // referenced by path.
        val dictionary = activeQuickSymbolsDictionary(root, settings)
            ?: return "\n[quick_symbols]\nenabled = false\n"
        return "\n[quick_symbols]\nenabled = true\ndictionary = ${tomlString(dictionary)}\n"
    }

    private fun copyAsset(
        context: Context, path: String, dest: File, overwrite: Boolean,
        recordWarning: (String, Throwable?) -> Unit,
    ): Boolean {
        // 不要求覆盖且目标已有内容时直接沿用。
        if (!overwrite && dest.isFile && dest.length() > 0L) return true
        // Execution reaches this point only when overwrite is true or the target is missing or
        // empty.
        return runCatching {
            dest.parentFile?.mkdirs()
            // 先读包资源成功才触碰旧文件：中途失败时保留既有可用词典。
            val temp = File(dest.parentFile, ".${dest.name}.new")
            context.assets.open(path).use { input -> temp.outputStream().use { input.copyTo(it) } }
            // An empty asset throws here. runCatching catches it and reports a warning, and the
            // method returns false, so deploy does not record the asset.
            check(temp.length() > 0L) { "资源为空" }
            BundledAssetReplacement.installPrepared(temp, dest)
            true
        }.onFailure { error ->
            recordWarning("解压 $path 失败：${error.message}", error)
        }.getOrDefault(false)
    }
}

/*
 * Composable that starts as null and loads ExternalFontText once on Dispatchers.IO. It stores the
 * result in remembered state, so callers recompose when the fonts are ready, and of then annotates
 * text with it or wraps plain text.
 */
package app.tellerel.ime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程异步加载外部字体混排器；未启用、尚未加载完或加载失败时为 null。
 */
@Composable
fun rememberExternalFontText(): ExternalFontText? {
    val context = LocalContext.current
    // `runCatching` + `getOrNull()`：loader 任何抛错都安静回到默认字体路径。
    val state = remember { mutableStateOf<ExternalFontText?>(null) }
    // The Unit key runs the load once while this call stays in composition; a new context does not
    // reload.
    LaunchedEffect(Unit) {
        state.value = withContext(Dispatchers.IO) {
            runCatching { ExternalFontText.load(context) }.getOrNull()
        }
    }
    return state.value
}

/** 在外部混排器就绪时用它，否则直通。 */
fun ExternalFontText?.of(text: String): AnnotatedString = this?.annotate(text) ?: AnnotatedString(text)

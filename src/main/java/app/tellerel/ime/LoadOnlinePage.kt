package app.tellerel.ime

import android.content.Context
import androidx.compose.runtime.MutableState

/** 在线页进入时的效果体，目前不做任何事。 */
internal suspend fun loadOnlinePage(
    busy: MutableState<Boolean>,
    context: Context,
    entries: MutableState<List<RemoteCatalog.Entry>>,
    status: MutableState<String>
) {
}

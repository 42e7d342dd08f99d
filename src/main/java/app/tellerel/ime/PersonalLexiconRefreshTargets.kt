/*
 * Loads personal-lexicon import targets on the IO dispatcher, then assigns them to the state back
 * on the caller's context.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程读取个人词库导入目标并写回状态。 */
internal suspend fun personalLexiconRefreshTargets(
    context: Context,
    targets: MutableState<List<PersonalLexiconIo.Target>>
) {
    targets.value = withContext(Dispatchers.IO) { PersonalLexiconIo.targets(context) }
}

package app.tellerel.ime

import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * Stands in for the system document picker: every launch is answered at once with the document of [pick]; that
 * document's content Uri reads and writes the given file.
 */
class DocumentResults(private val context: Context) : ActivityResultRegistryOwner {
    private var next: Uri? = null

    fun pick(file: File) {
        val uri = Uri.parse("content://documents.test/${file.name}")
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        next = uri
    }

    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(
            requestCode: Int,
            contract: ActivityResultContract<I, O>,
            input: I,
            options: ActivityOptionsCompat?,
        ) {
            dispatchResult(requestCode, next)
        }
    }
}

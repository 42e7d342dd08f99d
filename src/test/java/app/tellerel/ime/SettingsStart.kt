package app.tellerel.ime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of starting the settings app, by hand (not a test: surefire's default patterns skip the name):
 *
 *     mvn -B -o test -Dtest=SettingsStart [-Dpage=Keyboard]
 *
 * Launches MainActivity as the launcher does, with the page (a Page name) in the app's own extra
 * app.tellerel.ime.SETTINGS_PAGE, prints the texts on screen and writes target/settings-start/<page>.png.
 */
@RunWith(SharedNativeRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val page = System.getProperty("page").orEmpty()
        RuntimeEnvironment.setQualifiers("w400dp-h800dp-xhdpi")
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The system starts the manifest's providers before any activity: androidx.startup brings up WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
        val intent = Intent(Intent.ACTION_MAIN).setClassName(context, "app.tellerel.ime.MainActivity")
        if (page.isNotEmpty()) intent.putExtra("app.tellerel.ime.SETTINGS_PAGE", page)
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            compose.waitForIdle()
            val texts = ArrayList<String>()
            fun collect(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
                node.children.forEach(::collect)
            }
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::collect)
            println(texts.joinToString("\n", "---- ${page.ifEmpty { "Home" }}\n", "\n----"))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val png = File("target/settings-start/${page.ifEmpty { "Home" }}.png")
                png.parentFile!!.mkdirs()
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("PNG: ${png.absolutePath}")
            }
        }
    }
}

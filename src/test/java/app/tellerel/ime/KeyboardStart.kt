package app.tellerel.ime

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The keyboard's start: `mvn -B -o test -Dtest=KeyboardStart -Dkeys='nihao '` starts the input
 * method on an EditText, types the keys (see [ImeHarness.type]), prints the editor's text and
 * writes the keyboard as a PNG (-Dpng, default target/keyboard.png). Not a test: `mvn test`
 * leaves it out by its name.
 */
@RunWith(SharedNativeRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class KeyboardStart {
    @Test
    fun start() {
        val ime = ImeHarness()
        println("label=" + ime.topBar.schemeLabel + " ic=" + ime.service.currentInputConnection + " kb=" + ime.keyboard.width + "x" + ime.keyboard.height + " keys=" + ime.keyboard.accessibleKeys().take(3))
        ime.type(System.getProperty("keys").orEmpty())
        println("cand=" + ime.topBar.candidateAt(1))
        println("editor: " + ime.text)
        val png = File(System.getProperty("png") ?: "target/keyboard.png")
        ime.png(png)
        println("keyboard: " + png.absolutePath)
    }
}

/*
 * Opens JdimeSession on the data BundledDataRoot deploys into filesDir/jdime and checks typing and
 * committing, adding and removing user words, and importing a shape table. Each test opens its own
 * session and closes it at the end.
 */
package app.tellerel.ime

import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The engine stand-in through JdimeSession, on the bundled data as BundledDataRoot deploys it. */
@RunWith(SharedNativeRunner::class)
class EngineTest {
    private lateinit var root: File

    @Before
    fun prepare() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertNull(BundledDataRoot.prepare(context, Settings(context)).error)
        root = File(context.filesDir, "jdime")
    }

    /**
     * Opens the pinyin directory forced to pinyin, with the scheme the catalog resolves for an
     * empty selection.
     */
    private fun pinyin() = JdimeSession.open("$root/pinyin", SchemeCatalog.resolve(root, "pinyin", ""), JdimeCore.OPEN_FORCE_PINYIN)!!

    @Test
    fun typedCodeGivesCandidatesAndSelectionCommits() {
        val session = pinyin()
        // Keeps the snapshot returned by the last character call.
        var snapshot: Snapshot? = null
        "nihao".forEach { snapshot = session.character(it) }
        assertEquals("nihao", snapshot!!.code)
        assertEquals("你好", snapshot!!.candidates.first())
        // "你好" is first in the list and selectCandidate(1) commits it, so candidate numbers start
        // at 1.
        assertEquals("你好", session.selectCandidate(1)!!.commitText)
        "hao".forEach { session.character(it) }
        // Enter commits the raw code "hao" instead of a candidate.
        assertEquals("hao", session.keyDown(JdimeCore.KEY_ENTER)!!.commitText)
        session.close()
    }

    @Test
    fun lexiconAddListRemove() {
        val session = pinyin()
        assertNotNull(session.addUser("wjs", "王建设", JdimeSession.CATEGORY_USER, null))
        assertTrue(session.lexicon(100).entries.any { it.code == "wjs" && it.word == "王建设" })
        "wjs".forEach { session.character(it) }
        // After the add, typing "wjs" puts the new word first, and space commits it.
        assertEquals("王建设", session.keyDown(JdimeCore.KEY_SPACE)!!.commitText)
        assertTrue(session.removeUserEntry("wjs", "王建设"))
        assertTrue(session.lexicon(100).entries.none { it.word == "王建设" })
        session.close()
    }

    @Test
    fun importedTableIsListedAndTypable() {
        // Imports a tab-separated table of two rows, aa→工 and ab→式, and parses the native result.
        val result = ShapeTableImportResult.parse(
            JdimeCore.nativeImportShapeTable(root.path, "t.txt", "导入表", "aa\t工\nab\t式\n".toByteArray()))!!
        assertTrue(SchemeCatalog.managed(root).any { it.file == result.file && it.display == "导入表" })
        // Opens the imported file as the shape scheme.
        val session = JdimeSession.open("$root/shape", result.file, JdimeCore.OPEN_FORCE_SHAPE)!!
        "ab".forEach { session.character(it) }
        // "ab" plus space commits 式 from the imported row.
        assertEquals("式", session.keyDown(JdimeCore.KEY_SPACE)!!.commitText)
        session.close()
    }
}

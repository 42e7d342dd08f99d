/*
 * Exercises SchemePage in PageHost: choosing and favouriting a pinyin scheme, importing, renaming
 * and deleting a shape table, and editing a custom double-pinyin schema. Before each test the page
 * is shown afresh, with the status held outside it. Each test checks Settings, the engine config
 * that refresh rewrites, and SchemeCatalog's view of the data root.
 */
package app.tellerel.ime

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Scheme choice and shape-table import through SchemePage as SettingsAppContent calls it, on the engine stand-in. */
@RunWith(SharedNativeRunner::class)
class SchemePageTest {
    @get:Rule
    val compose = createComposeRule()
    private val host = PageHost(compose, ApplicationProvider.getApplicationContext())
    private val settings = host.settings
    private val status = mutableStateOf<String?>(null)

    @Before
    fun prepare() {
        assertNull(BundledDataRoot.prepare(ApplicationProvider.getApplicationContext(), settings).error)
        // The page reads status on each recomposition; because the state is created here, outside
        // the keyed block, it is not reset by refresh.
        host.show { refresh -> SchemePage(settings, refresh, status.value) { status.value = it } }
    }

    @Test
    fun pickPinyinSchemeAndFavourite() {
        host.click("拼音测试小表")
        assertEquals("pinyin-fixture.jdx", settings.pinyinTable)
        assertTrue(host.pinyinConfig().contains("pinyin_table = \"pinyin-fixture.jdx\""))
        host.click("拼音收藏")
        // The row in the favourites editor carries a leading full-width space, and onNodeWithText
        // matches the whole text, so the space must be included; 完成 then closes the editor.
        host.click("　拼音测试小表")
        host.click("完成")
        assertTrue("pinyin-fixture.jdx" in settings.favoritePinyinTables)
    }

    @Test
    fun importShapeTableThenRenameAndDelete() {
        // A file holding only a comment line is expected to fail to import and leave shapeTable at
        // the empty string.
        host.picked = host.file("empty.txt", "# nothing\n")
        host.click("导入码表")
        // PageHost answers whatever document launch these taps cause with host.picked.
        host.click("导入")
        host.await("导入失败：", substring = true)
        assertEquals("", settings.shapeTable)

        // Two tab-separated code and character lines; the status names the table my-table after
        // the file.
        host.picked = host.file("my-table.txt", "aa\t工\nab\t式\n")
        host.click("导入码表")
        host.click("导入")
        host.await("已导入码表“my-table”，并设为当前形码码表。")
        // single throws unless exactly one removable entry exists, so this also shows the failed
        // import left nothing behind.
        val imported = SchemeCatalog.managed(host.root).single { it.removable }
        assertEquals(imported.file, settings.shapeTable)
        assertTrue(host.shapeConfig().contains(imported.file))

        host.click("管理已导入码表")
        host.click("改名")
        compose.onNodeWithText("新名称").performTextReplacement("我的表")
        host.click("确定")
        host.await("已将“my-table”改名为“我的表”。")
        assertEquals("我的表", SchemeCatalog.managed(host.root).single { it.removable }.display)

        host.click("管理已导入码表")
        host.click("删除")
        // The same label is tapped twice; the second press confirms the deletion.
        host.click("删除")
        host.await("已删除“我的表”。")
        assertTrue(SchemeCatalog.managed(host.root).none { it.removable })
        // Settings falls back to shape-fixture.jdx as soon as the status shows, while the config
        // catches up later, as the wait below allows.
        assertEquals("shape-fixture.jdx", settings.shapeTable)
        // The status shows before the manager's list reloads and the configs are rewritten.
        compose.waitUntil(10_000) { host.shapeConfig().contains("shape-fixture.jdx") }
    }

    @Test
    fun customDoublePinyinEditTestAndSave() {
        host.click("编辑自定义双拼")
        // The test code is typed first; decode is expected to report a line containing 标准拼音.
        compose.onNodeWithText("测试编码").performTextReplacement("nihk")
        host.click("decode")
        host.await("标准拼音：", substring = true)
        val schema = compose.onNodeWithText("name: 自定义双拼", substring = true)
        // The schema field is found by its name line, then replaced with the engine's toned
        // default renamed to 我的双拼, which is the name the picker must show after saving.
        schema.performTextReplacement(JdimeCore.nativeCustomPinyinTonedDefault()!!.replace("name: 自定义双拼（带调）", "name: 我的双拼"))
        host.click("保存")
        host.await("已保存自定义双拼，并设为当前拼音方案。")
        // The saved scheme is selected under the fixed file caizi-double-custom.jdx, whatever name
        // the schema gives it.
        assertEquals("caizi-double-custom.jdx", settings.pinyinTable)
        assertTrue(host.pinyinConfig().contains("pinyin_table = \"caizi-double-custom.jdx\""))
        // The saved schema names the scheme in the picker; the schema file itself is no scheme.
        host.click("我的双拼")
        assertFalse(SchemeCatalog.list(host.root, "pinyin").any { it.file.endsWith(".yaml") })
    }
}

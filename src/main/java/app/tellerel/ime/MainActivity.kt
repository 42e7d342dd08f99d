/*
 * Shows the settings screen for the input method, with a first-launch privacy dialog in front of
 * it when PrivacyPolicy.shouldPrompt asks for one. Accepting the dialog records acceptance and
 * then shows settings, and declining finishes and removes the task. showSettings prepares bundled
 * data and starts two background threads that reconcile cloud sync and latest-lexicon checks. It
 * then sets the Compose SettingsApp content, which opens at a page named by an optional intent
 * extra.
 */
package app.tellerel.ime

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Only the offline market build prompts, and only until the statement is accepted.
        if (
            PrivacyPolicy.shouldPrompt(
                isMarketOffline = DistributionPolicy.isMarketOffline,
                accepted = PrivacyPolicy.isAccepted(this),
            )
        ) {
            setContent {
                MaterialTheme {
                    Surface {
                        FirstLaunchPrivacyDialog(
                            onAccept = {
                                PrivacyPolicy.accept(this)
                                showSettings()
                            },
                            onDecline = { finishAndRemoveTask() },
                        )
                    }
                }
            }
            // Returning here means data preparation, the background threads and the settings UI
            // start only through onAccept; otherwise they would run behind the dialog before the
            // statement is accepted.
            return
        }
        showSettings()
    }

    /**
     * Runs once per onCreate, either directly or from the dialog's accept callback; in the second
     * case its setContent replaces the dialog.
     */
    private fun showSettings() {
        val settings = Settings(this)
        // A preparation failure is only logged, and the settings UI still opens.
        BundledDataRoot.prepare(this, settings).error?.let { message ->
            Log.e("jdime", "启动页准备数据失败：$message")
        }
        // 在后台线程中协调自动同步计划。
        Thread({ CloudSync.reconcileAutomatic(applicationContext) }, "jdime-sync-scheduler").start()
        // 在后台线程中协调最新版词库的自动检查。
        Thread({
            // Each reconcile runs on its own named thread and gets applicationContext rather than
            // the activity.
            LatestLexicon.reconcileAutomatic(applicationContext)
        }, "jdime-latest-lexicon-scheduler").start()
        setContent {
            MaterialTheme {
                Surface {
                    // This is null when the launching intent lacks the extra, and it is passed to
                    // SettingsApp as is.
                    val startPage = intent.getStringExtra(EXTRA_SETTINGS_PAGE)
                    SettingsApp(
                        settings = settings,
                        initialPageName = startPage,
                        onOpenImeSettings = {
                            startActivity(Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS))
                        },
                        onChooseImeInput = {
                            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                                .showInputMethodPicker()
                        },
                    )
                }
            }
        }
    }

    companion object {
        /** 外部跳转入口可通过该 extra 直接打开某个设置分页。 */
        const val EXTRA_SETTINGS_PAGE = "app.tellerel.ime.SETTINGS_PAGE"
    }
}

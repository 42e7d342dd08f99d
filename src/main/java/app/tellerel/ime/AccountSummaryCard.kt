/*
 * Renders an account summary as a padded column of label and value rows split by dividers, filled
 * from the account label, the cloud sync state and the last sync text, with AccountSummaryRow
 * laying out each row.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.AccountSummaryCard(
    accountLabel: String,
    cloud: CloudSync.State,
    lastSync: String?,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
        AccountSummaryRow("账号", accountLabel)
        // The e-mail row is only shown when it differs from the account label
        if (cloud.email.isNotEmpty() && cloud.email != accountLabel) {
            // The divider sits inside the condition, so skipping the e-mail row leaves no doubled
            // divider.
            HorizontalDivider()
            AccountSummaryRow("邮箱", cloud.email)
        }
        HorizontalDivider()
        AccountSummaryRow("云同步", if (cloud.enabled) "已启用" else "未启用")
        HorizontalDivider()
        // A generation of 0 or below shows a placeholder instead of a number; a generation of 3
        // shows "3".
        AccountSummaryRow("云端版本", if (cloud.generation > 0) cloud.generation.toString() else "尚未建立")
        HorizontalDivider()
        // Callers must pass a non-null lastSync, since the !! throws on null.
        AccountSummaryRow("上次同步", lastSync!!)
    }
}

/** 摘要卡的一行：左边是名称，右边是值。 */
@Composable
internal fun AccountSummaryRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}

/*
 * Fills a lazy list in a fixed order: an optional send-issue row, a header that shows fileContent,
 * an empty-state row when there are no files, and then one row per file. Each file row is drawn by
 * OutboxItemList, which receives the same set of callbacks for every row.
 */
package app.ui.files

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import app.clipboard2.ListItemGetter
import app.ui.clipboard.MappingFunction
import androidx.compose.runtime.currentComposer

internal class FilesLazyListBuilder(
    private val issueTitle: String?,
    private val files: List<*>,
    private val isOutgoing: Boolean,
    private val onSendIssue: () -> Unit,
    private val onSaveAs: () -> Unit,
    private val fileContent: @Composable () -> Unit,
    private val showEmpty: Boolean,
    private val onOpen: (Any?) -> Unit,
    private val onDelete: (Any?) -> Unit,
    private val onRetry: (Any?) -> Unit,
    private val onShare: (Any?) -> Unit,
    private val onSelect: (Any?) -> Unit,
) {
    fun invoke(scope: LazyListScope) {
        val title = issueTitle
        // The send-issue row is added only when issueTitle is non-null.
        if (title != null) {
            scope.item(key = "send_issue") {
                OutboxItemContent(
                    isOutgoing,
                    title,
                    onSendIssue,
                    onSaveAs,
                )
            }
        }
        scope.item(key = "files_header") {
            fileContent()
        }
        // With zero files, the items call below adds no rows, so this row stands alone.
        if (files.isEmpty()) {
            scope.item(key = "empty_outbox") {
                FilesEmptyStateContent()
            }
        }
        // Each row's key is whatever MappingFunction(25) returns for that file. Compose requires
        // lazy-list keys to be distinct, so these keys must not repeat or clash with the fixed
        // string keys.
        val key: (Any?) -> Any = { MappingFunction(25).invoke(files[it as Int]) as Any }
        scope.items(files.size, key = key) { index ->
            OutboxItemList(
                files,
                showEmpty,
                onOpen,
                onDelete,
                onRetry,
                onShare,
                onSelect,
                onSaveAs,
                isOutgoing,
            ).invoke(this, index, currentComposer, 0)
        };
    }
}

/*
 * Builds the rows of a lazy list for one of three screens, packed into a single function object
 * over LazyListScope. The public constructor that ran fixes the variant tag and decides what each
 * of the nine shared fields holds. invoke reads the tag and casts every field back to the type
 * that constructor stored. Variant 0 emits a header, then a placeholder when the list is empty,
 * then one row per item. Variants 1 and 2 emit only rows, taken from a remote browse state or a
 * picker state. If a constructor's argument order changes without the matching casts in invoke
 * changing too, a ClassCastException is thrown when the list is built.
 */
package app.ui.files

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.ui.contacts.LazyItemContent
import app.clipboard2.ItemActionDispatcher
import app.clipboard2.ListItemGetter
import app.ui.clipboard.MappingFunction
import app.ui.picker.PickerUiState
import app.ui.picker.PickerViewModel
import app.ui.remotefiles.FileListItemContent
import app.ui.remote.RemoteBrowseUiState
import app.auth.FieldSelector
import com.pritabex.app.data.repository.RemoteFetchProgress

/**
 * The primary constructor is private, so the variant tag and the meaning of each field can only be
 * set together by one of the three constructors below.
 */
class FileListScope private constructor(
    val variant: Int,
    val items: Any,
    val content: Any,
    val onSelect: Function1<*, *>,
    val onShare: Function1<*, *>,
    val onDelete: Any,
    val onRename: Any,
    val onSave: Any,
    val onRetry: Any,
) : (LazyListScope) -> Unit {

    /**
     * Variant 0 keeps the item list and a two-argument header function, and each of the six
     * callbacks stays in the field of its own name.
     */
    constructor(
        items: List<*>,
        header: Function2<*, *, *>,
        onSelect: Function1<*, *>,
        onShare: Function1<*, *>,
        onDelete: Function1<*, *>,
        onRename: Function1<*, *>,
        onSave: Function1<*, *>,
        onRetry: Function1<*, *>,
    ) : this(0, items, header, onSelect, onShare, onDelete, onRename, onSave, onRetry)

    /**
     * Variant 1 stores fields out of parameter order: the query goes into content, the fetch
     * progress into onSave, and onRetry takes no arguments.
     */
    constructor(
        state: RemoteBrowseUiState,
        onSelect: Function1<*, *>,
        query: String,
        onShare: Function1<*, *>,
        onDelete: Function1<*, *>,
        progress: RemoteFetchProgress,
        onRetry: Function0<*>,
        onRename: Function1<*, *>,
    ) : this(1, state, query, onSelect, onShare, onDelete, onRename, progress, onRetry)

    /**
     * Variant 2 reuses the callback fields for other kinds of values: the view model goes into
     * content, the Context into onDelete, the two States into onRename and onSave, and the
     * editable state into onRetry.
     */
    constructor(
        state: PickerUiState,
        viewModel: PickerViewModel,
        context: Context,
        onSelect: Function1<*, *>,
        onShare: Function1<*, *>,
        firstState: State<*>,
        secondState: State<*>,
        editState: MutableState<*>,
    ) : this(2, state, viewModel, onSelect, onShare, context, firstState, secondState, editState)

    override fun invoke(scope: LazyListScope) {
        when (this.variant) {
            0 -> {
                val items = this.items as List<*>
                val header = this.content as Function2<*, *, *>
                val onDelete = this.onDelete as Function1<*, *>
                val onRename = this.onRename as Function1<*, *>
                val onSave = this.onSave as Function1<*, *>
                val onRetry = this.onRetry as Function1<*, *>
                // The header is always emitted first under a fixed key, even when there are no
                // items.
                scope.item(
                    key = "files_header",
                    contentType = null,
                    content = androidx.compose.runtime.internal.composableLambdaInstance(
                        -881447298, true,
                        LazyItemContent(1, header),
                    ) as @Composable LazyItemScope.() -> Unit,
                )
                // When the list is empty, the items call below adds zero rows, so the list shows
                // only the header and this placeholder.
                if (items.isEmpty()) {
                    scope.item(key = "empty_inbox", contentType = null) { EmptyInboxItem(this) }
                }
                // The second and third arguments are the per-index key and content type functions;
                // the row composable receives the index and reads the item from the same list.
                scope.items(
                    items.size,
                    ItemActionDispatcher(6, MappingFunction(23), items),
                    ListItemGetter(items, 7),
                    androidx.compose.runtime.internal.composableLambdaInstance(
                        802480018, true,
                        TrustStatusMappings(items, this.onSelect, this.onShare, onDelete, onRename, onSave, onRetry),
                    ) as @Composable LazyItemScope.(Int) -> Unit,
                )
            }

            1 -> {
                val state = this.items as RemoteBrowseUiState
                val query = this.content as String
                val onDelete = this.onDelete as Function1<*, *>
                val progress = this.onSave as RemoteFetchProgress
                val onRetry = this.onRetry as Function0<*>
                val onRename = this.onRename as Function1<*, *>
                // Rows come from state.items as it is when invoke runs; this variant adds no
                // header and no empty placeholder, so an empty state gives an empty list.
                val items = state.items
                scope.items(
                    items.size,
                    ItemActionDispatcher(10, FieldSelector(2), items),
                    ListItemGetter(items, 11),
                    androidx.compose.runtime.internal.composableLambdaInstance(
                        802480018, true,
                        FileListItemContent(items, this.onSelect, query, this.onShare, onDelete, progress, onRetry, onRename),
                    ) as @Composable LazyItemScope.(Int) -> Unit,
                )
            }

            else -> {
                val state = this.items as PickerUiState
                val viewModel = this.content as PickerViewModel
                val context = this.onDelete as Context
                val firstState = this.onRename as State<*>
                val secondState = this.onSave as State<*>
                val editState = this.onRetry as MutableState<*>
                // As in variant 1, rows come straight from state.items with no header or
                // placeholder.
                val items = state.items
                scope.items(
                    items.size,
                    ItemActionDispatcher(14, FieldSelector(7), items),
                    ListItemGetter(items, 14),
                    androidx.compose.runtime.internal.composableLambdaInstance(
                        802480018, true,
                        FileListItemContent(items, viewModel, context, this.onSelect, this.onShare, firstState, secondState, editState),
                    ) as @Composable LazyItemScope.(Int) -> Unit,
                )
            }
        }
    }
}

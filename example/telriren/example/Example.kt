/*
 * Opens a desktop window that shows the library's controls side by side over sample data. On the
 * left is a form of four editors. In the middle is a task table with its label, header, filter
 * dialog and a row form for one visible row. On the right is a collection whose root table nests a
 * table of steps under one row. The form's callbacks are all null, so its signals go nowhere. The
 * row form's index is local state that the table body's focus handler and the form's own previous
 * and next buttons both change.
 */
package telriren.example

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import cinematic.watchAsState
import kotlinx.datetime.TimeZone
import telriren.Components
import telriren.DecoratorConfig
import telriren.License
import telriren.Mode
import telriren.Page
import telriren.collection.full.JoyCollectionBodyItemContent
import telriren.editors.collection.CollectionEditor
import telriren.editors.components.Component
import telriren.editors.components.Option
import telriren.editors.date.DateEditor
import telriren.editors.dropdown.DropdownEditor
import telriren.editors.multi_select.MultiSelectEditor
import telriren.editors.number.NumberEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.ColumnFilter
import telriren.editors.table.ColumnSorter
import telriren.editors.table.Origin
import telriren.editors.table.Row
import telriren.editors.table.RowManager
import telriren.editors.table.TableEditor
import telriren.editors.text.TextEditor
import telriren.editors.utils.Submission
import telriren.form.FormContext
import telriren.form.FormFilterDialogs
import telriren.table.Column
import telriren.table.full.tabular.JoyTableBody
import telriren.table.rowForm.RowForm
import telriren.tooling.JoyTableLabel
import telriren.tooling.watchAsScopedState
import telriren.utils.JoyTableHeader

/**
 * The zone is read once at start and shared by every date editor and by the due date filter.
 */
private val zone = TimeZone.currentSystemDefault()
private val task = Column("task", "Task")
private val due = Column("due", "Due")
private val hours = Column("hours", "Hours")
private val state = Column("state", "State")
/**
 * Each row keys its cell editors by these column ids, and the same list is handed to every table
 * and to the task table body.
 */
private val columns = listOf(task, due, hours, state)
/**
 * The row function matches each status string against these options by value.
 */
private val states = listOf(Option("open", "Open"), Option("done", "Done"))

/**
 * Builds one row. Each cell editor's component id is the row id plus a suffix, so r1 gives r1-task
 * and r1-due and ids stay distinct across rows. When no option's value equals the status, the
 * dropdown starts with no option. The children are the nested tables that a collection shows under
 * the row.
 */
private fun row(
    id: String,
    name: String,
    dueMillis: Long?,
    spent: Double?,
    status: String?,
    children: List<TableEditor> = emptyList(),
) = RowManager(
    Row(id),
    mapOf(
        task.id to TextEditor(Component("$id-task", "Task"), name),
        due.id to DateEditor(Component("$id-due", "Due"), dueMillis, zone, "MM/DD/YYYY"),
        hours.id to NumberEditor(Component("$id-hours", "Hours"), spent),
        state.id to DropdownEditor(Component("$id-state", "State"), states.firstOrNull { it.value == status }, states),
    ),
    children,
)

/**
 * Every table built here is required, filters text on the task column and dates on the due column,
 * and sorts by task.
 */
private fun table(id: String, title: String, rows: List<RowManager>) = TableEditor(
    Component(id, title, required = true),
    columns,
    rows,
    filters = listOf(ColumnFilter.Text(task), ColumnFilter.Date(due, timeZone = zone)),
    sorter = ColumnSorter(task),
)

fun main() = application {
    // Row r2 passes null for every value, so its date, number and dropdown all start empty.
    val tasks = table(
        "tasks", "Tasks", listOf(
            row("r1", "Paint the fence", 1_767_225_600_000, 3.5, "Open"),
            row("r2", "Fix the gate", null, null, null),
            row("r3", "Order timber", 1_769_904_000_000, 1.0e7, "Done"),
        )
    )
    // The root table phases holds p1, which nests the steps table with s1 and s2, and p2, which
    // has no children. Only p1 therefore gets an expand button in the collection.
    val project = CollectionEditor(
        Component("project", "Project"),
        table(
            "phases", "Phases", listOf(
                row(
                    "p1", "Survey", null, 2.0, "Done",
                    listOf(table("steps", "Steps", listOf(row("s1", "Measure", null, 1.0, "Done"), row("s2", "Map", null, null, "Open")))),
                ),
                row("p2", "Build", 1_769_904_000_000, 40.0, "Open"),
            )
        ),
    )
    // Components draws the two date editors and the signature with their own controls and the
    // multi-select as option buttons. The two date editors differ only in their format string.
    val form = listOf(
        DateEditor(Component("start", "Start date", required = true), timeZone = zone, format = "MM/DD/YYYY"),
        DateEditor(Component("meeting", "Meeting"), timeZone = zone, format = "MM/DD/YYYY hh:mma"),
        SignatureEditor(Component("sign", "Signature")),
        MultiSelectEditor(Component("tools", "Tools"), listOf(Option("saw", "Saw"), Option("drill", "Drill"), Option("brush", "Brush"))),
    )
    // Closing the window ends the whole application.
    Window(onCloseRequest = ::exitApplication, title = "telriren", state = rememberWindowState(width = 1400.dp, height = 900.dp)) {
        MaterialTheme {
            Surface(Modifier.fillMaxSize()) {
                Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The arguments are positional in Components' parameter order. A null
                    // scrollState makes Components remember its own list state. The callbacks are
                    // null, so focus, blur, change, upload, delete and capture signals are
                    // dropped.
                    Components(
                        form, Mode.fill, Page("p1"), 0, "doc", "doc", "file", "pos", false, Origin.Form,
                        Arrangement.spacedBy(16.dp), false, false, false, false, License(null),
                        Modifier.width(420.dp), PaddingValues(0.dp), null, null,
                        null, null, null, null, null, null, DecoratorConfig(),
                    )
                    Column(Modifier.width(520.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One flag opens the filter dialog from the label, the header or the
                        // button, and the dialog's dismiss clears it.
                        var showFilters by remember { mutableStateOf(false) }
                        // This is the position, among the visible rows, of the row that the form
                        // below shows; remember keeps it across recompositions.
                        var index by remember { mutableStateOf(0) }
                        // Watching the rows state makes this column recompose whenever that state
                        // changes, and visible is the list that the body, the header count and the
                        // row form all use.
                        val rows = tasks.rows.state.watchAsState().visible
                        val validity = tasks.state.watchAsState().validity
                        JoyTableLabel(tasks, validity, decoratorConfig = DecoratorConfig()) { showFilters = true }
                        // The header is given the number of visible rows, not all rows.
                        JoyTableHeader(tasks.title, tasks.required, true, null, tasks.id, rows.size, { showFilters = true }, Modifier)
                        TextButton(onClick = { showFilters = true }) { Text("Filters") }
                        // Focusing a cell picks its row for the form: the index becomes that of
                        // the first visible row whose id the event lists, so r2 gives 1. When no
                        // row matches, indexOfFirst yields -1, which coerceAtLeast turns into 0.
                        JoyTableBody(
                            rows, tasks, decorate = false, scrollState = rememberLazyListState(), position = null, columns = columns,
                            showRowNumbers = true, modifier = Modifier.height(220.dp), page = Page("p1"), documentId = "doc",
                            documentIdentifier = "doc", fileId = "file", readonly = false, singleClickRowEdit = true, visibleLimitInRows = 1,
                            onFocus = { event -> index = rows.indexOfFirst { it.id in event.rowIds }.coerceAtLeast(0) },
                        )
                        // The form context is empty, and the trailing lambda does nothing.
                        FormFilterDialogs(FormContext(emptyMap(), null), tasks, showFilters, { showFilters = false }, null, false) {}
                        // getOrNull shows no form when the index lies outside the visible rows,
                        // for example after a filter leaves fewer rows or after onPrev steps below
                        // 0. onPrev and onNext only step the index up or down by one.
                        rows.getOrNull(index)?.let { manager ->
                            RowForm(
                                title = "Task", manager = manager, mode = Mode.fill, documentId = "doc", documentIdentifier = "doc",
                                fileId = "file", fieldPositionId = "pos", page = Page("p1"), submission = Submission.Pending,
                                origin = Origin.Row, lastIndex = rows.lastIndex, license = License(null), readonly = false,
                                focus = false, currentIndex = index, preview = 0, showUnsupportedColumns = false,
                                modifier = Modifier.height(360.dp), onClose = {}, onSubmit = {},
                                onPrev = { index-- }, onNext = { index++ }, onAdd = {}, decoratorConfig = DecoratorConfig(),
                            )
                        }
                    }
                    // Watching the entries recomposes this list whenever the collection rebuilds
                    // them, for example after a row is expanded.
                    val entries = project.entries.watchAsState()
                    // This builds one content function for all entries, and it is called per index
                    // below. The Animatable starts at 0 and is remembered, so it survives
                    // recomposition.
                    val content = JoyCollectionBodyItemContent(
                        entries, remember { Animatable(0f) }, false, project.selection.watchAsScopedState(), project,
                        true, false, DecoratorConfig(), MaterialTheme.colorScheme.secondaryContainer, {}, Page("p1"),
                        "doc", "doc", "file", "pos", { null }, {}, { null }, {}, {}, null, false,
                    )
                    // Each index of the entry list draws its entry through the shared content
                    // function.
                    LazyColumn(Modifier.fillMaxSize()) { items(entries.size) { content(this, it) } }
                }
            }
        }
    }
}

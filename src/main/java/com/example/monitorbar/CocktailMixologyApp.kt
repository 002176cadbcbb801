/*
 * Compose UI for a bar terminal that keeps everything behind a licence check held in
 * MonitorViewModel. The root collects the access status and shows either the monitor screen or a
 * refusal screen with retry and settings. Both wrap their content in Screen, which adds the
 * terminal header. The monitor screen renders pending orders, delivered orders, missing items and
 * handover notes from the view model's flows, and every button calls straight back into the view
 * model, which owns all shared state. Form keeps its field text locally until it is submitted.
 */
package com.example.monitorbar

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.monitorbar.ui.MonitorViewModel
import java.text.SimpleDateFormat

@Composable
fun CocktailMixologyApp(viewModel: MonitorViewModel = viewModel()) = MaterialTheme {
    val access by viewModel.terminalAccess.collectAsState()
    Surface(Modifier.fillMaxSize()) {
        // Until a heartbeat reports allowed, the refusal branch shows the server's message and the
        // device id so the terminal can be identified, and Retry asks the view model for a new
        // heartbeat.
        if (access.allowed) MonitorScreen(viewModel) else Screen(viewModel) {
            Text(access.message)
            Text("Device id: ${viewModel.deviceId.collectAsState().value}")
            Button(viewModel::checkAccessHeartbeat) { Text("Retry") }
            SettingsForm(viewModel)
        }
    }
}

@Composable
fun MonitorScreen(viewModel: MonitorViewModel) = Screen(viewModel) {
    val refreshing by viewModel.isRefreshing.collectAsState()
    val leaving by viewModel.recentlySatisfiedIds.collectAsState()
    Text(viewModel.activeShift.collectAsState().value?.let { "Shift: ${it.operatorName} since ${time(it.startedAt)}" } ?: "No open shift")
    // Disabled while a refresh runs, so the button can't start a second refresh while one is in
    // flight.
    Button(viewModel::refreshNow, enabled = !refreshing) { Text(if (refreshing) "Refreshing…" else "Refresh") }
    Title("Pending orders")
    viewModel.pendingOrders.collectAsState().value.forEach { order ->
        key(order.id) {
            AnimatedVisibility(order.id !in leaving) {
                Entry("${order.tableName}: ${order.drinks}", "for ${order.orderedBy} at ${time(order.createdAt)}", "Delivered") {
                    viewModel.markOrderDelivered(order)
                }
            }
        }
    }
    Title("Delivered orders")
    viewModel.satisfiedOrders.collectAsState().value.forEach {
        Entry("${it.tableName}: ${it.drinks}", "for ${it.orderedBy}", "Reopen") { viewModel.markOrderPending(it.id) }
    }
    Title("Missing items")
    viewModel.missingItems.collectAsState().value.forEach {
        Entry(it.itemName, "${it.quantityOrNotes}, reported by ${it.reportedBy}", "Resolve") { viewModel.resolveMissingItem(it.id) }
    }
    // Submits the raw text of both fields in order, and the lambda destructures that list, so the
    // field order here must match the parameter order.
    Form("Report missing", "Item name" to "", "Quantity or notes" to "") { (item, notes) -> viewModel.addMissingItem(item, notes) }
    Title("Handover notes")
    viewModel.handoverNotes.collectAsState().value.forEach {
        Entry(it.message, "${it.author} at ${time(it.timestamp)}" + (it.drawerCashAmount?.let { cash -> ", drawer cash $cash" } ?: ""))
    }
    // Drawer cash is parsed leniently: "250.5" becomes 250.5, while an empty or non-numeric entry
    // becomes null, which the note list then shows without a drawer cash part.
    Form("Leave note", "Message" to "", "Drawer cash" to "") { (message, cash) -> viewModel.addHandoverNote(message, cash.toDoubleOrNull()) }
    SettingsForm(viewModel)
}

// Under the header, inside the system bars that enableEdgeToEdge draws behind.
@Composable
private fun Screen(viewModel: MonitorViewModel, content: @Composable () -> Unit) = Column(
    Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp)
) {
    Text(viewModel.terminalName.collectAsState().value, style = MaterialTheme.typography.headlineMedium)
    val operatorName = viewModel.operatorName.collectAsState().value.ifBlank { "none" }
    Text("Operator: $operatorName, ${if (viewModel.isOnline.collectAsState().value) "online" else "offline"}")
    content()
}

@Composable
private fun SettingsForm(viewModel: MonitorViewModel) = with(viewModel) {
    // The fields start from the settings as they are at first composition; because Form remembers
    // its values once, later changes to the settings don't overwrite text the user is editing.
    Form("Save settings", "Terminal name" to terminalName.value, "Operator" to operatorName.value, "Licence key" to licenseKey.value) { (terminal, operator, key) ->
        updateTerminalSettings(terminal, operator, key)
    }
}

@Composable
private fun Form(action: String, vararg fields: Pair<String, String>, onSubmit: (List<String>) -> Unit) {
    // Remembered without keys, so the field states are created once per call site and survive
    // recomposition; the text is not cleared after submit.
    val values = remember { fields.map { mutableStateOf(it.second) } }
    fields.forEachIndexed { index, (label) ->
        OutlinedTextField(values[index].value, { values[index].value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
    }
    Button({ onSubmit(values.map { it.value }) }) { Text(action) }
}

@Composable
private fun Title(text: String) = Text(text, style = MaterialTheme.typography.titleLarge)

@Composable
private fun Entry(title: String, detail: String, action: String? = null, onAction: () -> Unit = {}) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(detail)
        // With no action label no button is drawn, as for handover notes.
        if (action != null) Button(onAction) { Text(action) }
    }
}

/**
 * Formats epoch milliseconds as hour and minute only, in the device's default time zone and
 * locale, with no date part.
 */
private fun time(millis: Long) = SimpleDateFormat("HH:mm").format(millis)

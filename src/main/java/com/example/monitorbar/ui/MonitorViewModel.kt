/*
 * Drives a bar order monitor screen. It exposes terminal settings, access status, order lists,
 * connectivity, shift data, missing items and handover notes as read-only StateFlows. On creation
 * it runs one refresh and then polls every 3.5 seconds. Each refresh runs the access heartbeat,
 * reloads the pending and satisfied orders, tests the connection and reloads the shift,
 * missing-item and note data. It beeps when a pending order id appears that the previous refresh
 * did not have. Marking an order delivered hides it at once through recentlySatisfiedIds, and
 * polls keep it hidden until the 400 ms animation window ends.
 */
package com.example.monitorbar.ui

import android.app.Application
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.monitorbar.data.BarHandoverNote
import com.example.monitorbar.data.BarMissingItem
import com.example.monitorbar.data.BarOrder
import com.example.monitorbar.data.MonitorRepository
import com.example.monitorbar.data.ShiftRecord
import com.example.monitorbar.data.TerminalAccessStatus
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Each public StateFlow is a read-only view of a private MutableStateFlow, so only this class
 * writes state. The settings flows take their starting values synchronously from the repository
 * during construction.
 */
class MonitorViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MonitorRepository(application)

    private val _terminalName = MutableStateFlow(repository.getTerminalName())
    val terminalName: StateFlow<String> = _terminalName.asStateFlow()

    private val _operatorName = MutableStateFlow(repository.getOperatorName())
    val operatorName: StateFlow<String> = _operatorName.asStateFlow()

    private val _licenseKey = MutableStateFlow(repository.getLicenseKey())
    val licenseKey: StateFlow<String> = _licenseKey.asStateFlow()

    private val _deviceId = MutableStateFlow(repository.getDeviceId())
    val deviceId: StateFlow<String> = _deviceId.asStateFlow()

    /**
     * Holds a default TerminalAccessStatus until the first heartbeat, from refreshOrders or
     * checkAccessHeartbeat, replaces it.
     */
    private val _terminalAccess = MutableStateFlow(TerminalAccessStatus())
    val terminalAccess: StateFlow<TerminalAccessStatus> = _terminalAccess.asStateFlow()

    private val _activeShift = MutableStateFlow<ShiftRecord?>(null)
    val activeShift: StateFlow<ShiftRecord?> = _activeShift.asStateFlow()

    private val _pendingOrders = MutableStateFlow<List<BarOrder>>(emptyList())
    val pendingOrders: StateFlow<List<BarOrder>> = _pendingOrders.asStateFlow()

    private val _satisfiedOrders = MutableStateFlow<List<BarOrder>>(emptyList())
    val satisfiedOrders: StateFlow<List<BarOrder>> = _satisfiedOrders.asStateFlow()

    private val _missingItems = MutableStateFlow<List<BarMissingItem>>(emptyList())
    val missingItems: StateFlow<List<BarMissingItem>> = _missingItems.asStateFlow()

    private val _handoverNotes = MutableStateFlow<List<BarHandoverNote>>(emptyList())
    val handoverNotes: StateFlow<List<BarHandoverNote>> = _handoverNotes.asStateFlow()

    private val _isOnline = MutableStateFlow(false)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    // A small set to track recently satisfied IDs that are currently animating out
    private val _recentlySatisfiedIds = MutableStateFlow<Set<String>>(emptySet())
    val recentlySatisfiedIds: StateFlow<Set<String>> = _recentlySatisfiedIds.asStateFlow()

    /**
     * Holds the pending ids seen by the last refresh, which are the baseline for the new-order
     * chime. It is empty before the first refresh, so that refresh skips the comparison to avoid
     * beeping for every existing order.
     */
    private var previousPendingIds = setOf<String>()
    /**
     * If the ToneGenerator constructor throws, this stays null, and the safe calls in
     * playNewOrderChime and onCleared then do nothing.
     */
    private var toneGen: ToneGenerator? = try {
        ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
    } catch (t: Throwable) {
        null
    }

    /**
     * Both coroutines run in viewModelScope, so they are cancelled when the ViewModel is cleared.
     */
    init {
        loadInitial()
        startAutoPolling()
    }

    private fun loadInitial() {
        viewModelScope.launch {
            refreshOrders(true)
        }
    }

    private fun startAutoPolling() {
        viewModelScope.launch {
            // The loop ends when the scope is cancelled, either at the isActive check or during
            // the cancellable delay.
            while (isActive) {
                delay(3500)
                refreshOrders(false)
            }
        }
    }

    fun refreshNow() {
        viewModelScope.launch {
            // The finally block resets the flag, so the refreshing indicator clears even when
            // refreshOrders throws.
            _isRefreshing.value = true
            try {
                refreshOrders(false)
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    fun checkAccessHeartbeat() {
        viewModelScope.launch {
            try {
                // A failed heartbeat leaves the previous access status in place.
                _terminalAccess.value = repository.heartbeatAndCheckAccess()
            } catch (t: Throwable) {
                // Blindato: un heartbeat fallito viene ignorato
            }
        }
    }

    fun updateTerminalSettings(newTerminalName: String, newOperatorName: String, newLicenseKey: String) {
        // For example, "  Cassa 1 " becomes "Cassa 1", and a license of " abc-1 " becomes "ABC-1".
        // A blank terminal name falls back to "Monitor Bar" and a blank license to a fixed
        // default, but the operator name may stay empty.
        val cleanTerminal = newTerminalName.trim().ifBlank { "Monitor Bar" }
        val cleanOperator = newOperatorName.trim()
        val cleanLicense = newLicenseKey.trim().uppercase(Locale.getDefault()).ifBlank { "CCA-2026-BAR" }

        repository.setTerminalName(cleanTerminal)
        repository.setOperatorName(cleanOperator)
        repository.setLicenseKey(cleanLicense)

        _terminalName.value = cleanTerminal
        _operatorName.value = cleanOperator
        _licenseKey.value = cleanLicense

        // checkAccessHeartbeat and refreshNow each launch their own coroutine, so this one only
        // starts them, and they run concurrently.
        viewModelScope.launch {
            checkAccessHeartbeat()
            refreshNow()
        }
    }

    /**
     * isInitial only suppresses the chime and otherwise changes nothing.
     */
    private suspend fun refreshOrders(isInitial: Boolean) {
        // Controllo licenza del terminale
        val access = repository.heartbeatAndCheckAccess()
        _terminalAccess.value = access

        val pending = repository.getPendingOrders()
        val satisfied = repository.getSatisfiedOrders()
        
        _isOnline.value = repository.testConnection()

        val currentIds = pending.map { it.id }.toSet()
        
        if (!isInitial) {
            // Check if any new order arrived that wasn't present before
            val hasNewOrder = currentIds.any { it !in previousPendingIds }
            if (hasNewOrder) {
                playNewOrderChime()
            }
        }
        // The baseline is updated on the initial refresh too, so the first poll compares against
        // the loaded orders.
        previousPendingIds = currentIds
        
        // Exclude orders that are currently animating out locally
        val animatingIds = _recentlySatisfiedIds.value
        // A poll that lands during a delivery's 400 ms window may still receive that order from
        // the repository, and this filter keeps it from reappearing.
        _pendingOrders.value = pending.filter { it.id !in animatingIds }
        _satisfiedOrders.value = satisfied

        // Carica i dati avanzati del Bar e dei Turni
        try {
            _activeShift.value = repository.getActiveShift()
            _missingItems.value = repository.getMissingItems()
            _handoverNotes.value = repository.getHandoverNotes()
        } catch (t: Throwable) {
            // Blindato: non blocca il polling degli ordini standard
        }
    }

    private fun playNewOrderChime() {
        try {
            // Plays a 250 ms beep.
            toneGen?.startTone(ToneGenerator.TONE_PROP_BEEP2, 250)
        } catch (t: Throwable) {
            // Ignore chime error
        }
    }

    fun markOrderDelivered(order: BarOrder) {
        val id = order.id
        // The id is added before the repository write so that the UI can start its exit animation
        // immediately and concurrent polls filter the order out. After the write and the delay,
        // the order leaves the pending list and the id leaves the set, in that order, so the order
        // never shows again in between.
        _recentlySatisfiedIds.update { it + id }
        
        viewModelScope.launch {
            repository.markOrderSatisfied(id)
            // Give the UI a short moment to animate the order out
            delay(400)
            // Filtra localmente in modo riattivo
            _pendingOrders.update { list -> list.filter { it.id != id } }
            _recentlySatisfiedIds.update { it - id }
            
            // Allinea lo storico delle consegne soddisfatte
            _satisfiedOrders.value = repository.getSatisfiedOrders()
        }
    }

    fun markOrderPending(orderId: String) {
        viewModelScope.launch {
            // The full refresh is not initial, so if this id was absent from the previous pending
            // set, the chime plays.
            repository.markOrderPending(orderId)
            refreshOrders(false)
        }
    }

    // --- Funzioni CRUD Esclusive Bar ---

    fun addMissingItem(itemName: String, quantityOrNotes: String) {
        viewModelScope.launch {
            // Each item gets a random UUID, the fixed reporter "Monitor Bar" and a wall-clock
            // millisecond timestamp. The list is then reloaded from the repository rather than
            // appended locally.
            val item = BarMissingItem(
                id = UUID.randomUUID().toString(),
                itemName = itemName,
                quantityOrNotes = quantityOrNotes,
                reportedBy = "Monitor Bar",
                createdAt = System.currentTimeMillis()
            )
            repository.saveMissingItem(item)
            _missingItems.value = repository.getMissingItems()
        }
    }

    fun resolveMissingItem(id: String) {
        viewModelScope.launch {
            // Records "Monitor Bar" as the resolver, then reloads the list.
            repository.resolveMissingItem(id, "Monitor Bar")
            _missingItems.value = repository.getMissingItems()
        }
    }

    fun addHandoverNote(message: String, drawerCashAmount: Double?) {
        viewModelScope.launch {
            // drawerCashAmount stays null when no cash count is given.
            val note = BarHandoverNote(
                id = UUID.randomUUID().toString(),
                author = "Monitor Bar",
                message = message,
                drawerCashAmount = drawerCashAmount,
                timestamp = System.currentTimeMillis()
            )
            repository.saveHandoverNote(note)
            _handoverNotes.value = repository.getHandoverNotes()
        }
    }

    override fun onCleared() {
        super.onCleared()
        try {
            // Frees the native tone resource. Any error during release is swallowed.
            toneGen?.release()
        } catch (t: Throwable) {}
    }
}

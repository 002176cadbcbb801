/*
 * Robolectric tests that launch MainActivity against the configured backend and drive the UI and
 * MonitorViewModel together. waitFor advances the main looper's virtual clock in steps and polls a
 * condition, so coroutine delays and animations run without real waiting. The view model is taken
 * from the activity on first use, and only once its first load has filled the handover notes.
 */
package com.example.monitorbar

import android.os.Looper.getMainLooper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.monitorbar.data.MonitorRepository
import com.example.monitorbar.ui.MonitorViewModel
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.time.Duration
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator.getPlayedTones

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val viewModel by lazy { ViewModelProvider(rule.activity)[MonitorViewModel::class.java].also { waitFor { it.handoverNotes.value.isNotEmpty() } } }

    /**
     * Tries up to 500 times, which is about ten seconds of real sleep. The return leaves waitFor
     * itself from inside the inline repeat, so fail is reached only when no attempt succeeded.
     */
    private fun waitFor(stepMillis: Long = 0, condition: () -> Boolean) = repeat(500) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
        if (condition()) return
        Thread.sleep(20)
    }.also { fail("timed out") }

    private fun shows(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun startShowsTheRefusalAndStoresCleanedSettings() {
        rule.waitUntil(9000) { shows(hasText("Operator: none, online")) }
        // The padded name and lower-case key check that settings are trimmed and the key
        // upper-cased before saving, as the header and the refusal message then show.
        rule.onNodeWithText("Terminal name").performTextReplacement(" Bar Nord ")
        rule.onNodeWithText("Licence key").performTextReplacement("cca-x")
        rule.onNodeWithText("Save settings").performScrollTo().performClick()
        rule.onNodeWithText("Bar Nord").assertExists()
        rule.waitUntil(9000) { shows(hasText("Licence CCA-X refused for Bar Nord")) }
        // Blank values fall back to the defaults, which a fresh repository reads straight from
        // preferences.
        viewModel.updateTerminalSettings(" ", " ", " ")
        assertEquals(listOf("Monitor Bar", "", "CCA-2026-BAR"), MonitorRepository(rule.activity).run { listOf(getTerminalName(), getOperatorName(), getLicenseKey()) })
    }

    @Test
    fun monitorScreenDeliversAnOrderThatStaysOutUntilReopened() {
        // Begins behind the licence check, which the stand-in never passes.
        rule.runOnUiThread { rule.activity.setContent { MonitorScreen(viewModel()) } }
        // Matches the nodes beside the Mojito order's title, which keeps the button lookups inside
        // that one card.
        val order = hasAnySibling(hasText("Table 7: Mojito"))
        rule.waitUntil(9000) { shows(hasText("Shift: Marco", substring = true)) && shows(order) }
        for ((button, next) in listOf("Delivered" to "Reopen", "Reopen" to "Delivered")) {
            rule.onNode(hasText(button) and order).performScrollTo().performClick()
            // Steps of 400 virtual milliseconds let the exit animation finish, so the old button
            // leaves the tree.
            waitFor(400) { shows(hasText(next) and order) && !shows(hasText(button) and order) }
            viewModel.refreshNow()
            // isRefreshing turns true synchronously, before the refresh coroutine runs.
            assertTrue(viewModel.isRefreshing.value)
            waitFor { !viewModel.isRefreshing.value }
            // o2 is pending only after the Reopen pass.
            assertEquals(button == "Reopen", viewModel.pendingOrders.value.any { it.id == "o2" })
        }
        // Silent on the first load; the reopened order counts as new.
        assertEquals(1, getPlayedTones().size)
    }

    @Test
    fun missingItemsAndHandoverNotesRoundTrip() = with(viewModel) {
        addMissingItem("Mint", "3 bunches")
        addHandoverNote("Till counted", 250.5)
        // Each list already holds one seeded entry, hence sizes of two.
        waitFor { missingItems.value.size == 2 && handoverNotes.value.size == 2 }
        resolveMissingItem(missingItems.value[1].id)
        waitFor { missingItems.value.size == 1 }
        // Newest first; the seeded note has neither author nor drawer cash.
        assertEquals(listOf("Monitor Bar: Till counted 250.5", "Monitor Bar: Ice machine serviced null"),
            handoverNotes.value.map { "${it.author}: ${it.message} ${it.drawerCashAmount}" })
    }

    @Test
    fun aPollDuringAnOutageShowsOfflineAndKeepsTheRefusal() {
        assertTrue(viewModel.isOnline.value)
        val direct = ProxySelector.getDefault()
        // A proxy at a closed port: the backend can't be reached.
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("localhost", 9)))
        try {
            // Steps of 3.5 seconds move the virtual clock past the next heartbeat, which fails and
            // flips the header to offline.
            waitFor(3500) { shows(hasText("Operator: none, offline")) }
        } finally {
            // Restored in finally so that later tests reach the backend again.
            ProxySelector.setDefault(direct)
        }
        // The cached refusal survives the failed heartbeat.
        rule.onNodeWithText("Licence CCA-2026-BAR refused for Monitor Bar").assertExists()
    }
}

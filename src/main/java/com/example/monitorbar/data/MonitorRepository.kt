/*
 * Stores the terminal's settings in shared preferences and talks to a JSON REST backend over
 * HttpURLConnection. Every request goes through send on the IO dispatcher; get decodes the
 * response body into the requested type, and patch encodes a map of fields. The order reads, the
 * connection test and the heartbeat fall back to a fixed value on IOException. The shift,
 * missing-item and note calls and all writes let that exception reach the caller. The last
 * successful heartbeat is cached, so an outage keeps the previous access decision.
 */
package com.example.monitorbar.data

import android.content.Context
import com.example.monitorbar.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

class MonitorRepository(context: Context) {
    private val prefs = context.getSharedPreferences("monitor_bar", Context.MODE_PRIVATE)
    private val baseUrl = context.getString(R.string.server_url)
    // Defaults are sent: the backend filters on resolved.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Starts as not allowed; it is replaced after each successful heartbeat and returned whenever
     * the backend can't be reached.
     */
    private var lastAccess = TerminalAccessStatus()

    fun getTerminalName() = prefs.getString("terminalName", "Monitor Bar")!!
    fun getOperatorName() = prefs.getString("operatorName", "")!!
    fun getLicenseKey() = prefs.getString("licenseKey", "CCA-2026-BAR")!!
    /**
     * Generated once on first call and persisted, so the same id is sent with every later
     * heartbeat.
     */
    fun getDeviceId() = prefs.getString("deviceId", null) ?: UUID.randomUUID().toString().also { save("deviceId", it) }
    fun setTerminalName(value: String) = save("terminalName", value)
    fun setOperatorName(value: String) = save("operatorName", value)
    fun setLicenseKey(value: String) = save("licenseKey", value)
    private fun save(key: String, value: String) = prefs.edit().putString(key, value).apply()

    private suspend fun send(method: String, path: String, body: String? = null) = withContext(Dispatchers.IO) {
        (URL(baseUrl + path).openConnection() as HttpURLConnection).run {
            // java.net has no PATCH: POST with the override header.
            requestMethod = if (method == "PATCH") "POST" else method
            // Sent on every request, including GET and POST, where it simply repeats the real
            // method.
            setRequestProperty("X-HTTP-Method-Override", method)
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading inputStream throws an IOException for an error status as well as for a
            // failed connection, so orIfOffline treats both as offline.
            inputStream.bufferedReader().use { it.readText() }
        }
    }

    private suspend inline fun <reified T> get(path: String): T = json.decodeFromString(send("GET", path))
    /**
     * The values are JsonPrimitive so that a boolean is encoded as true rather than as the string
     * "true".
     */
    private suspend fun patch(path: String, fields: Map<String, JsonPrimitive>) = send("PATCH", path, json.encodeToString(fields))

    // Unreachable, the backend neither ends the polling nor locks or unlocks the terminal.
    private suspend fun <T> orIfOffline(fallback: T, call: suspend () -> T) = try { call() } catch (e: IOException) { fallback }

    suspend fun heartbeatAndCheckAccess() = orIfOffline(lastAccess) {
        val body = mapOf("deviceId" to getDeviceId(), "terminalName" to getTerminalName(), "operatorName" to getOperatorName(), "licenseKey" to getLicenseKey())
        json.decodeFromString<TerminalAccessStatus>(send("POST", "/heartbeat", json.encodeToString(body))).also { lastAccess = it }
    }
    suspend fun getPendingOrders() = orIfOffline(emptyList()) { get<List<BarOrder>>("/orders?status=pending") }
    suspend fun getSatisfiedOrders() = orIfOffline(emptyList()) { get<List<BarOrder>>("/orders?status=satisfied") }
    /**
     * Any readable response counts as connected, and the body is discarded.
     */
    suspend fun testConnection() = orIfOffline(false) { send("GET", "/orders?_limit=1").let { true } }
    suspend fun markOrderSatisfied(id: String) = patch("/orders/$id", mapOf("status" to JsonPrimitive("satisfied")))
    suspend fun markOrderPending(id: String) = patch("/orders/$id", mapOf("status" to JsonPrimitive("pending")))
    /**
     * Takes the first active shift, or null when the list is empty; it is not wrapped in
     * orIfOffline, so an IOException propagates to the caller.
     */
    suspend fun getActiveShift() = get<List<ShiftRecord>>("/shifts?active=true").firstOrNull()
    suspend fun getMissingItems() = get<List<BarMissingItem>>("/missingItems?resolved=false")
    suspend fun saveMissingItem(item: BarMissingItem) = send("POST", "/missingItems", json.encodeToString(item))
    suspend fun resolveMissingItem(id: String, resolvedBy: String) =
        patch("/missingItems/$id", mapOf("resolved" to JsonPrimitive(true), "resolvedBy" to JsonPrimitive(resolvedBy)))
    suspend fun getHandoverNotes() = get<List<BarHandoverNote>>("/handoverNotes?_sort=timestamp&_order=desc")
    suspend fun saveHandoverNote(note: BarHandoverNote) = send("POST", "/handoverNotes", json.encodeToString(note))
}

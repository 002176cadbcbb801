/*
 * Open shift from the backend, shown on screen as operator and start time.
 */
package com.example.monitorbar.data

import kotlinx.serialization.Serializable

@Serializable
data class ShiftRecord(val operatorName: String, val startedAt: Long)

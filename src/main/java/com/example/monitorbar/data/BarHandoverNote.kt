/*
 * Holds a timestamped handover message with a default author and an optional cash amount.
 */
package com.example.monitorbar.data

import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization encode and decode notes.
 */
@Serializable
data class BarHandoverNote(
    val id: String,
    val author: String = "Monitor Bar",
    val message: String,
    val drawerCashAmount: Double? = null,
    val timestamp: Long
)

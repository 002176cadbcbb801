/*
 * Missing-stock report sent to and read from the backend; resolved defaults to false and is still
 * serialised, because the repository encodes defaults.
 */
package com.example.monitorbar.data

import kotlinx.serialization.Serializable

@Serializable
data class BarMissingItem(
    val id: String,
    val itemName: String,
    val quantityOrNotes: String,
    val reportedBy: String,
    val createdAt: Long,
    val resolved: Boolean = false
)

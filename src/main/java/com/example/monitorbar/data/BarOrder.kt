/*
 * Bar order as returned by the backend, whose status the repository sets to pending or satisfied.
 */
package com.example.monitorbar.data

import kotlinx.serialization.Serializable

@Serializable
data class BarOrder(
    val id: String,
    val tableName: String,
    val drinks: String,
    val orderedBy: String,
    val createdAt: Long,
    val status: String
)

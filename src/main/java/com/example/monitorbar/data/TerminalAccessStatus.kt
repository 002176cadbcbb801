/*
 * Licence check result; its defaults hold until the first heartbeat succeeds.
 */
package com.example.monitorbar.data

import kotlinx.serialization.Serializable

@Serializable
data class TerminalAccessStatus(val allowed: Boolean = false, val message: String = "Waiting for the licence check")

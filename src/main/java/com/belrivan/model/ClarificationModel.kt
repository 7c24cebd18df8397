/*
 * A titled text entry with a mutable opened flag that takes part in equality.
 */
package com.belrivan.model

data class ClarificationModel(val title: String, val text: String, var opened: Boolean = false)

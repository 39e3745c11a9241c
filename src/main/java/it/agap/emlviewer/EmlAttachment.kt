/*
 * Immutable value pairing an attachment name with an integer size.
 */
package it.agap.emlviewer

data class EmlAttachment(
    val name: String,
    val size: Int,
)

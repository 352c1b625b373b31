/*
 * Holds the two ICMP header fields, type and code, as integers.
 */
package fr.nortano.androidcleaner.journal

data class EnTeteIcmp(
    val type: Int,
    val code: Int,
)

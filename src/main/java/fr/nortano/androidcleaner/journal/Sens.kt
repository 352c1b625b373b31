/*
 * Two directions, SORTANT and ENTRANT, each carrying an up or down arrow string.
 */
package fr.nortano.androidcleaner.journal

enum class Sens(val fleche: String) { SORTANT("↑"), ENTRANT("↓") }

/*
 * Bundles journal lines with outgoing and incoming packet and byte totals, plus a version.
 */
package fr.nortano.androidcleaner.journal

data class Instantane(
    val lignes: List<LigneJournal>,
    val total: Int,
    val paquetsSortants: Long,
    val paquetsEntrants: Long,
    val octetsSortants: Long,
    val octetsEntrants: Long,
    val ecrasees: Long,
    val version: Long,
)

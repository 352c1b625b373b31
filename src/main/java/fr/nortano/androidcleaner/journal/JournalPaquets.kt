/*
 * Keeps the latest packet lines in a fixed-size circular buffer and counts packets and bytes per
 * direction since the last clear. Every public method is synchronized on the instance, so adds,
 * snapshots and clears never interleave. Version is volatile, so it can be read without the lock
 * to notice a change.
 */
package fr.nortano.androidcleaner.journal

/**
 * Journal de paquets en mémoire. Thread-safe. [version] s'incrémente à chaque
 * ajout et à chaque remise à zéro.
 */
class JournalPaquets(capacite: Int = CAPACITE_PAR_DEFAUT) {

    private val tampon = TamponCirculaire<LigneJournal>(capacite)

    private var paquetsSortants = 0L
    private var paquetsEntrants = 0L
    /**
     * These totals cover every line added since the last clear, including lines the buffer has
     * already dropped.
     */
    private var octetsSortants = 0L
    private var octetsEntrants = 0L

    @Volatile
    var version: Long = 0L
        private set

    @Synchronized
    fun ajouter(ligne: LigneJournal) {
        tampon.ajouter(ligne)
        when (ligne.sens) {
            Sens.SORTANT -> {
                paquetsSortants++
                octetsSortants += ligne.taille
            }
            Sens.ENTRANT -> {
                paquetsEntrants++
                octetsEntrants += ligne.taille
            }
        }
        version++
    }

    @Synchronized
    fun instantane(filtre: String = ""): Instantane {
        val brutes = tampon.liste()
        // A blank filter keeps every line; otherwise each line's text is matched
        // case-insensitively.
        val lignes = if (filtre.isBlank()) brutes else brutes.filter { it.correspond(filtre) }
        return Instantane(
            lignes,
            tampon.taille,
            paquetsSortants,
            paquetsEntrants,
            octetsSortants,
            octetsEntrants,
            // Lignes écrasées par le tampon circulaire
            (tampon.ajoutes - tampon.taille).coerceAtLeast(0L),
            version,
        )
    }

    @Synchronized
    fun vider() {
        tampon.vider()
        paquetsSortants = 0
        paquetsEntrants = 0
        octetsSortants = 0
        octetsEntrants = 0
        version++
    }

    companion object {
        const val CAPACITE_PAR_DEFAUT = 5_000
    }
}

package fr.nortano.androidcleaner.journal

/**
 * Here longueur includes the 8-byte UDP header, so the payload is longueur minus 8.
 */
data class EnTeteUdp(
    val portSource: Int,
    val portDestination: Int,
    /** Longueur annoncée par l'en-tête UDP (en-tête + charge). */
    val longueur: Int,
)

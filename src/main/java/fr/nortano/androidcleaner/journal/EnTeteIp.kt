package fr.nortano.androidcleaner.journal

import java.io.IOException

/**
 * En-tête IP d'un paquet.
 *
 * [source] et [destination] sont les adresses brutes (voir [version]).
 * La charge s'étend de [debutCharge] à [longueurTotale].
 */
data class EnTeteIp(
    val version: Int,
    val protocole: Int,
    val source: ByteArray,
    val destination: ByteArray,
    val debutCharge: Int,
    val longueurTotale: Int,
) {
    /** Nombre d'octets entre [debutCharge] et [longueurTotale]. */
    val longueurCharge: Int get() = longueurTotale - debutCharge

    /** Forme lisible de [source]. */
    @get:Throws(IOException::class)
    val sourceLisible: String get() = AdressesIp.lisible(source)

    /** Forme lisible de [destination]. */
    @get:Throws(IOException::class)
    val destinationLisible: String get() = AdressesIp.lisible(destination)

    /**
     * Arrays are compared by content, because the generated data class equals would compare
     * ByteArray references.
     */
    override fun equals(other: Any?): Boolean =
        other is EnTeteIp &&
            version == other.version &&
            protocole == other.protocole &&
            source.contentEquals(other.source) &&
            destination.contentEquals(other.destination) &&
            debutCharge == other.debutCharge &&
            longueurTotale == other.longueurTotale

    /**
     * Hashes only the two addresses, which is consistent with equals because equal headers always
     * have equal addresses.
     */
    override fun hashCode(): Int =
        31 * source.contentHashCode() + destination.contentHashCode()
}

/*
 * Names the TCP flag bits and renders a flag value as comma-separated names in a fixed order, SYN
 * first, ignoring any other bits.
 */
package fr.nortano.androidcleaner.journal

/** Drapeaux TCP (valeurs des bits de l'octet d'en-tête, offset 13). */
object DrapeauxTcp {
    const val FIN = 0x01
    const val SYN = 0x02
    const val RST = 0x04
    const val PSH = 0x08
    const val ACK = 0x10
    const val URG = 0x20

    /**
     * For example, 0x12 gives "SYN,ACK", and 0 gives an empty string.
     */
    fun lisible(drapeaux: Int): String = buildList {
        if (drapeaux and SYN != 0) add("SYN")
        if (drapeaux and ACK != 0) add("ACK")
        if (drapeaux and PSH != 0) add("PSH")
        if (drapeaux and FIN != 0) add("FIN")
        if (drapeaux and RST != 0) add("RST")
        if (drapeaux and URG != 0) add("URG")
    }.joinToString(",")
}

package fr.nortano.androidcleaner.journal

/**
 * En-tête TCP d'un paquet.
 *
 * [drapeaux] garde les drapeaux bruts ; des propriétés dérivées le décomposent.
 */
data class EnTeteTcp(
    val portSource: Int,
    val portDestination: Int,
    val sequence: Long,
    val acquittement: Long,
    val drapeaux: Int,
    val fenetre: Int,
    val longueurEnTete: Int,
    val mss: Int?,
) {
    /**
     * Standard TCP flag bits are FIN 0x01, SYN 0x02, RST 0x04 and ACK 0x10, so a SYN-ACK has
     * drapeaux 0x12.
     */
    val syn: Boolean get() = drapeaux and DrapeauxTcp.SYN != 0
    val ack: Boolean get() = drapeaux and DrapeauxTcp.ACK != 0
    val fin: Boolean get() = drapeaux and DrapeauxTcp.FIN != 0
    val rst: Boolean get() = drapeaux and DrapeauxTcp.RST != 0
}

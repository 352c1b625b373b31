/*
 * Builds complete IPv4 or IPv6 TCP and UDP packets in a new byte array, where the source address
 * size picks the IP header layout. The IP header is written first, then the transport header and
 * payload. Last, the transport checksum is computed over the finished segment and written in
 * place. Both addresses must belong to the same family.
 */
package fr.nortano.androidcleaner.journal

/**
 * Construction de paquets TCP et UDP (en-tête IP compris), avec sommes de
 * contrôle complètes.
 */
object Constructeur {

    /** Durée de vie IP des paquets synthétisés. */
    private const val TTL = 64

    /**
     * Construit un paquet TCP complet vers `destination` ← `source`.
     *
     * @param mss si non nul, ajoute l'option MSS (à utiliser avec SYN/SYN-ACK).
     */
    fun tcp(
        source: ByteArray,
        destination: ByteArray,
        portSource: Int,
        portDestination: Int,
        sequence: Long,
        acquittement: Long,
        drapeaux: Int,
        fenetre: Int,
        donnees: ByteArray = ByteArray(0),
        debutDonnees: Int = 0,
        longueurDonnees: Int = donnees.size - debutDonnees,
        mss: Int? = null,
    ): ByteArray {
        // With MSS, the TCP header grows by one 4-byte option to 24 bytes. For example, an IPv4
        // SYN with MSS and no data totals 20 + 24 = 44 bytes.
        val longueurEnTeteTcp = if (mss != null) 24 else Paquet.EN_TETE_TCP_MIN
        val entete = longueurEnTeteIp(source)
        val total = entete + longueurEnTeteTcp + longueurDonnees
        val paquet = ByteArray(total)

        ecrireEnTeteIp(paquet, source, destination, protocole = Protocoles.TCP, longueurTotale = total)

        val t = entete
        Paquet.ecrire16(paquet, t, portSource)
        Paquet.ecrire16(paquet, t + 2, portDestination)
        Paquet.ecrire32(paquet, t + 4, sequence and 0xFFFFFFFFL)
        Paquet.ecrire32(paquet, t + 8, acquittement and 0xFFFFFFFFL)
        // The data offset counts 32-bit words in the high nibble: 20 bytes gives 5, so 0x50, and
        // 24 bytes gives 6, so 0x60.
        paquet[t + 12] = ((longueurEnTeteTcp / 4) shl 4).toByte()
        // Only the six low flag bits are kept, matching the values in DrapeauxTcp.
        paquet[t + 13] = (drapeaux and 0x3F).toByte()
        Paquet.ecrire16(paquet, t + 14, fenetre.coerceIn(0, 0xFFFF))
        // Checksum (t+16) et urgent (t+18) à zéro avant calcul.
        if (mss != null) {
            paquet[t + 20] = 2 // kind MSS
            paquet[t + 21] = 4 // length
            Paquet.ecrire16(paquet, t + 22, mss)
        }
        System.arraycopy(donnees, debutDonnees, paquet, t + longueurEnTeteTcp, longueurDonnees)

        // The checksum runs only after every field and the payload are in place, while its own
        // field still holds the zero of the fresh array.
        val somme = Sommes.transport(
            source, destination, Protocoles.TCP, paquet, t, longueurEnTeteTcp + longueurDonnees
        )
        Paquet.ecrire16(paquet, t + 16, somme)
        return paquet
    }

    /** Construit un paquet UDP complet. */
    fun udp(
        source: ByteArray,
        destination: ByteArray,
        portSource: Int,
        portDestination: Int,
        donnees: ByteArray,
        debutDonnees: Int = 0,
        longueurDonnees: Int = donnees.size - debutDonnees,
    ): ByteArray {
        val entete = longueurEnTeteIp(source)
        val longueurUdp = Paquet.EN_TETE_UDP + longueurDonnees
        val total = entete + longueurUdp
        val paquet = ByteArray(total)

        ecrireEnTeteIp(paquet, source, destination, protocole = Protocoles.UDP, longueurTotale = total)

        val u = entete
        Paquet.ecrire16(paquet, u, portSource)
        Paquet.ecrire16(paquet, u + 2, portDestination)
        Paquet.ecrire16(paquet, u + 4, longueurUdp)
        System.arraycopy(donnees, debutDonnees, paquet, u + Paquet.EN_TETE_UDP, longueurDonnees)

        var somme = Sommes.transport(source, destination, Protocoles.UDP, paquet, u, longueurUdp)
        if (somme == 0) somme = 0xFFFF // UDP sur IPv4 : 0 signifie « pas de somme »
        Paquet.ecrire16(paquet, u + 6, somme)
        return paquet
    }

    private fun longueurEnTeteIp(adresse: ByteArray): Int = if (adresse.size == 16) Paquet.EN_TETE_IPV6 else Paquet.EN_TETE_IPV4_MIN

    private fun ecrireEnTeteIp(
        paquet: ByteArray,
        source: ByteArray,
        destination: ByteArray,
        protocole: Int,
        longueurTotale: Int,
    ) {
        // Throws IllegalArgumentException for mixed families before any byte of the packet is
        // written.
        require(source.size == destination.size) { "familles d'adresses différentes" }
        if (source.size == 16) {
            paquet[0] = 6.shl(4).toByte() // version 6
            // The IPv6 payload length excludes the fixed IPv6 header, unlike the IPv4 total length
            // written below.
            Paquet.ecrire16(paquet, 4, longueurTotale - Paquet.EN_TETE_IPV6)
            paquet[6] = protocole.toByte()
            paquet[7] = TTL.toByte()
            System.arraycopy(source, 0, paquet, 8, 16)
            System.arraycopy(destination, 0, paquet, 24, 16)
        } else {
            paquet[0] = 0x45 // version 4, IHL 5
            Paquet.ecrire16(paquet, 2, longueurTotale)
            paquet[6] = 0x40 // DF
            paquet[8] = TTL.toByte()
            paquet[9] = protocole.toByte()
            System.arraycopy(source, 0, paquet, 12, 4)
            System.arraycopy(destination, 0, paquet, 16, 4)
            // The IPv4 header checksum is computed last, over the header only, so the addresses
            // must already be copied and the checksum field must still be zero.
            Paquet.ecrire16(paquet, 10, Sommes.enTeteIpv4(paquet, 0, Paquet.EN_TETE_IPV4_MIN))
        }
    }
}

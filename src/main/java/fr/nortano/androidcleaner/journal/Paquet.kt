package fr.nortano.androidcleaner.journal

/**
 * Décodeur IP/TCP/UDP : lit une trame réseau brute et en extrait l'en-tête
 * IP et, selon le protocole, l'en-tête TCP, UDP ou ICMP.
 *
 * Décodeur seul : rien n'est réécrit ni recalculé ici (pas de somme de
 * contrôle). Pour IPv4, la taille déclarée de l'en-tête (IHL) est vérifiée
 * contre la longueur totale.
 *
 * Tout ordre d'octets est celui du réseau (big-endian).
 */
object Paquet {

    const val EN_TETE_IPV4_MIN = 20
    const val EN_TETE_IPV6 = 40
    const val EN_TETE_TCP_MIN = 20
    const val EN_TETE_UDP = 8

    /**
     * Décode une trame. `null` si le paquet est tronqué, au mauvais
     * format, ou d'une version autre que IPv4/IPv6. Protocole
     * TCP/UDP/ICMP(v6) porté dans la struct dédiée ; un autre protocole
     * (GRE, ESP…) reste décodé IP seule.
     */
    fun decoder(octets: ByteArray, longueur: Int = octets.size): PaquetDecode? {
        val ip = decoderIp(octets, longueur) ?: return null
        // Payload size comes from the IP total, not from longueur, so bytes read past the total
        // (e.g. padding) are excluded. With total 60 and IHL 20, 40 bytes go to the transport
        // decoder.
        val corps = ip.longueurTotale - ip.debutCharge
        return when (ip.protocole) {
            Protocoles.TCP -> {
                // A malformed TCP or UDP header rejects the whole frame rather than falling back
                // to IP only.
                val tcp = decoderTcp(octets, ip.debutCharge, corps) ?: return null
                PaquetDecode(ip, tcp = tcp)
            }
            Protocoles.UDP -> {
                val udp = decoderUdp(octets, ip.debutCharge, corps) ?: return null
                PaquetDecode(ip, udp = udp)
            }
            // ICMP (v4/v6) : seuls le type et le code sont retenus.
            Protocoles.ICMP, Protocoles.ICMPV6 -> {
                if (corps < 4) return null  // en-tête ICMP minimal : type, code, somme de contrôle
                val enTete = EnTeteIcmp(
                    type = octets[ip.debutCharge].toInt() and 0xFF,
                    code = octets[ip.debutCharge + 1].toInt() and 0xFF
                )
                PaquetDecode(ip, icmp = enTete)
            }
            else -> PaquetDecode(ip)
        }
    }

    /** Décode seulement l'en-tête IP. `null` si invalide. */
    fun decoderIp(octets: ByteArray, longueur: Int = octets.size): EnTeteIp? {
        // Guards the read of the first byte on an empty frame.
        if (longueur < 1) return null
        return when ((octets[0].toInt() and 0xF0) ushr 4) {
            4 -> decoderIpv4(octets, longueur)
            6 -> decoderIpv6(octets, longueur)
            else -> null
        }
    }

    private fun decoderIpv4(o: ByteArray, longueur: Int): EnTeteIp? {
        if (longueur < EN_TETE_IPV4_MIN) return null
        // IHL counts 32-bit words: a nibble of 5 gives 20 bytes, and the maximum of 15 gives 60.
        val ihl = (o[0].toInt() and 0x0F) * 4
        val total = lire16(o, 2)
        // L'IHL doit être cohérent : au moins l'en-tête minimal, et contenu
        // dans la longueur totale, elle-même contenue dans ce qui a été lu.
        if (ihl < EN_TETE_IPV4_MIN || total < ihl || total > longueur) return null
        return EnTeteIp(
            version = 4,
            protocole = o[9].toInt() and 0xFF,
            source = o.copyOfRange(12, 16),
            destination = o.copyOfRange(16, 20),
            debutCharge = ihl,
            longueurTotale = total
        )
    }

    private fun decoderIpv6(o: ByteArray, longueur: Int): EnTeteIp? {
        if (longueur < EN_TETE_IPV6) return null
        val charge = lire16(o, 4)
        // The IPv6 payload length excludes the fixed 40-byte header, so 1280 gives a total of
        // 1320.
        val total = EN_TETE_IPV6 + charge
        if (total > longueur) return null
        return EnTeteIp(
            version = 6,
            protocole = o[6].toInt() and 0xFF,        // "next header"
            source = o.copyOfRange(8, 24),
            destination = o.copyOfRange(24, 40),
            debutCharge = EN_TETE_IPV6,                // en-têtes d'extension non parcourus
            longueurTotale = total
        )
    }

    /**
     * En-tête TCP à `debut` (= l'offset de données de l'en-tête IP).
     * `disponible` = octets IP disponibles à partir de là (longueurTotale − debut).
     */
    fun decoderTcp(octets: ByteArray, debut: Int, disponible: Int): EnTeteTcp? {
        if (disponible < EN_TETE_TCP_MIN) return null
        // Data offset is in 32-bit words, taken from the high nibble: 8 gives 32 bytes, i.e. 12
        // option bytes.
        val lenTete = ((octets[debut + 12].toInt() and 0xF0) ushr 4) * 4
        if (lenTete < EN_TETE_TCP_MIN || lenTete > disponible) return null
        return EnTeteTcp(
            portSource = lire16(octets, debut),
            portDestination = lire16(octets, debut + 2),
            sequence = lire32(octets, debut + 4),
            acquittement = lire32(octets, debut + 8),
            drapeaux = octets[debut + 13].toInt() and 0x3F,   // SYN FIN RST PSH ACK URG
            fenetre = lire16(octets, debut + 14),
            longueurEnTete = lenTete,
            // MSS (option 2 des options)
            mss = lireOptionMss(octets, debut + EN_TETE_TCP_MIN, debut + lenTete)
        )
    }

    /**
     * Parcourt les options TCP `[debut, fin)` et rend la valeur du MSS
     * (type 2, longueur 4) s'il y figure. EOL (0) stoppe ; NOP (1) passe
     * sans longueur ; toute autre option porte sa longueur en 2e octet.
     * Octets absents/bizarres : on abandonne le reste, sans MSS.
     */
    private fun lireOptionMss(o: ByteArray, debut: Int, fin: Int): Int? {
        var i = debut
        while (i < fin) {
            val type = o[i].toInt() and 0xFF
            if (type == 0) return null           // EOL : fin propre des options
            if (type == 1) { i++; continue }     // NOP : remplissage d'un octet
            // Stop before reading a length byte that lies outside the option area.
            if (i + 1 >= fin) return null // pas l'octet de longueur : cassée
            val longueur = o[i + 1].toInt() and 0xFF
            if (longueur < 2 || i + longueur > fin) return null // longueur cassée
            // An MSS option whose length is not exactly 4 is skipped over, not read.
            if (type == 2 && longueur == 4) return lire16(o, i + 2)
            i += longueur
        }
        return null
    }

    fun decoderUdp(octets: ByteArray, debut: Int, disponible: Int): EnTeteUdp? {
        if (disponible < EN_TETE_UDP) return null
        val longueur = lire16(octets, debut + 4)
        // The UDP length covers header and data, so it is at least 8 and must fit in what IP
        // declared.
        if (longueur < EN_TETE_UDP || longueur > disponible) return null
        return EnTeteUdp(
            portSource = lire16(octets, debut),
            portDestination = lire16(octets, debut + 2),
            longueur = longueur
        )
    }

    // --- Lecture/écriture big-endian octets-vers-octets ---------------------

    fun lire16(octets: ByteArray, indice: Int): Int =
        ((octets[indice].toInt() and 0xFF) shl 8) or (octets[indice + 1].toInt() and 0xFF)

    /**
     * Long, because an unsigned 32-bit sequence number above 2147483647 does not fit in Int.
     */
    fun lire32(octets: ByteArray, indice: Int): Long =
        ((lire16(octets, indice).toLong() shl 16) or lire16(octets, indice + 2).toLong())

    fun ecrire16(octets: ByteArray, indice: Int, valeur: Int) {
        // toByte keeps only the low 8 bits, so 0x1F90 writes 0x1F then 0x90.
        octets[indice] = (valeur ushr 8).toByte()
        octets[indice + 1] = valeur.toByte()
    }

    fun ecrire32(octets: ByteArray, indice: Int, valeur: Long) {
        // Each half is masked to 16 bits before narrowing to Int.
        ecrire16(octets, indice, ((valeur ushr 16) and 0xFFFF).toInt())
        ecrire16(octets, indice + 2, (valeur and 0xFFFF).toInt())
    }
}

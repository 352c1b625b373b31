package fr.nortano.androidcleaner.journal

/**
 * Les sommes de contrôle Internet : complément à un sur 16 bits (RFC 1071).
 */
object Sommes {

    /** Ajoute à [initial] les mots de 16 bits, poids fort en tête, de la plage donnée. */
    fun accumuler(octets: ByteArray, debut: Int, longueur: Int, initial: Long = 0): Long {
        var somme = initial
        var i = debut
        val fin = debut + longueur
        // Adds whole 16-bit words only while two bytes remain.
        while (i + 1 < fin) {
            somme += ((octets[i].toInt() and 0xFF) shl 8) or (octets[i + 1].toInt() and 0xFF)
            i += 2
        }
        // Octet final impair : complété par un octet nul.
        if (i < fin) somme += (octets[i].toInt() and 0xFF) shl 8
        return somme
    }

    /** Replie la somme sur 16 bits et en renvoie le complément à un. */
    fun finaliser(somme: Long): Int {
        var s = somme
        // Folds the carries back in, e.g. 0x12345 gives 0x2345 + 0x1 = 0x2346, whose complement is
        // 0xDCB9.
        while (s ushr 16 != 0L) s = (s and 0xFFFF) + (s ushr 16)
        return (s.inv() and 0xFFFF).toInt()
    }

    /** La somme de contrôle d'une plage ; vaut 0 si la plage contient déjà sa somme juste. */
    fun internet(octets: ByteArray, debut: Int, longueur: Int): Int =
        finaliser(accumuler(octets, debut, longueur))

    /** La somme de l'en-tête IPv4, sans son propre champ de somme (octets 10 et 11). */
    fun enTeteIpv4(octets: ByteArray, debut: Int, longueurEnTete: Int): Int {
        // Covers bytes 0 to 9, then resumes at byte 12, skipping the checksum field.
        var somme = accumuler(octets, debut, 10)
        somme = accumuler(octets, debut + 12, longueurEnTete - 12, somme)
        return finaliser(somme)
    }

    /**
     * La somme UDP/TCP : pseudo-en-tête (les deux adresses, le protocole, la longueur), puis le
     * segment entier.
     */
    fun transport(source: ByteArray, destination: ByteArray, protocole: Int, octets: ByteArray, debut: Int, longueur: Int): Int {
        var somme = accumuler(source, 0, source.size)
        somme = accumuler(destination, 0, destination.size, somme)
        somme += protocole
        // The length goes in as two 16-bit words; the high one is nonzero only for lengths above
        // 0xFFFF.
        somme += longueur and 0xFFFF
        somme += (longueur ushr 16) and 0xFFFF
        somme = accumuler(octets, debut, longueur, somme)
        return finaliser(somme)
    }

    /** Vrai si l'en-tête IPv4, somme comprise, est intègre. */
    fun ipv4Valide(octets: ByteArray, debut: Int, longueurEnTete: Int): Boolean =
        finaliser(accumuler(octets, debut, longueurEnTete)) == 0

    /**
     * Vrai si la somme de transport du paquet reçu est juste. Une somme UDP nulle sur IPv4 signifie
     * qu'elle est absente : le paquet est alors accepté.
     */
    fun transportValide(paquet: PaquetDecode, octets: ByteArray): Boolean {
        val ip = paquet.ip
        // Offset 6 of the UDP header is its checksum field.
        if (paquet.udp != null && Paquet.lire16(octets, ip.debutCharge + 6) == 0 && ip.version == 4) return true
        var somme = accumuler(ip.source, 0, ip.source.size)
        somme = accumuler(ip.destination, 0, ip.destination.size, somme)
        somme += ip.protocole
        somme += ip.longueurCharge
        somme = accumuler(octets, ip.debutCharge, ip.longueurCharge, somme)
        // The sum includes the stored checksum, so a correct packet folds to 0xFFFF and its
        // complement is 0.
        return finaliser(somme) == 0
    }
}

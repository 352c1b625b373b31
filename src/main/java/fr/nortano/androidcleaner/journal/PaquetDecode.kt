package fr.nortano.androidcleaner.journal

/**
 * Le résultat du décodage d'une trame : l'en-tête IP (toujours), l'en-tête
 * TCP ou l'en-tête UDP (selon le protocole), l'en-tête ICMP,
 * et la position où la charge utile commence.
 */
data class PaquetDecode(
    val ip: EnTeteIp,
    val tcp: EnTeteTcp? = null,
    val udp: EnTeteUdp? = null,
    val icmp: EnTeteIcmp? = null
) {
    /** Offset (dès le début de la trame) de la charge utile TCP/UDP. */
    val debutDonnees: Int
        get() = when {
            tcp != null -> ip.debutCharge + tcp.longueurEnTete
            // The UDP header is fixed at 8 bytes. The payload length below follows the IP total,
            // not the UDP length field.
            udp != null -> ip.debutCharge + Paquet.EN_TETE_UDP
            else -> ip.debutCharge
        }

    /** Longueur de la charge utile d'après la longueur totale IP, jamais négative. */
    val longueurDonnees: Int
        get() = (ip.longueurTotale - debutDonnees).coerceAtLeast(0)
}

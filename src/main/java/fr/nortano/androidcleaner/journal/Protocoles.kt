package fr.nortano.androidcleaner.journal

/** Numéros de protocole IP reconnus par le décodeur. */
object Protocoles {
    /**
     * Values are compared with the IP protocol byte: offset 9 in IPv4, offset 6 in IPv6.
     */
    const val ICMP = 1
    const val UDP = 17
    const val TCP = 6

    /** ICMPv6 : 58 (et non 1) pour la même place dans l'en-tête IPv6. */
    const val ICMPV6 = 58
}

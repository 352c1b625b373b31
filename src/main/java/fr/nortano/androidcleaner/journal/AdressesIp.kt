package fr.nortano.androidcleaner.journal

import java.io.IOException
import java.net.InetAddress

/**
 * Mise en forme des adresses IP à partir de leurs octets bruts (4 octets pour
 * IPv4, 16 pour IPv6).
 *
 * IPv6 est écrite avec les zéros de tête supprimés et la plus longue plage de
 * groupes nuls compactée en `::`.
 */
object AdressesIp {

    /** Adresse nue, sans port. */
    @Throws(IOException::class)
    fun lisible(adresse: ByteArray): String = when (adresse.size) {
        // Bytes are signed in Kotlin, so masking with 0xFF is needed: byte 0xC0 prints as 192
        // rather than -64. Any size other than 4 or 16 falls back to colon-separated hex bytes.
        4 -> adresse.joinToString(".") { (it.toInt() and 0xFF).toString() }
        16 -> ipv6Lisible(adresse)
        else -> adresse.joinToString(":") { "%02x".format(it) }
    }

    /** Adresse suivie du port, IPv6 entre crochets. */
    @Throws(IOException::class)
    fun avecPort(adresse: ByteArray, port: Int): String =
        if (adresse.size == 16) "[${lisible(adresse)}]:$port"
        else "${lisible(adresse)}:$port"

    @Throws(IOException::class)
    private fun ipv6Lisible(adresse: ByteArray): String {
        // Eight big-endian 16-bit groups, read two bytes apart.
        val groupes = IntArray(8) { Paquet.lire16(adresse, it * 2) }

        // Plus longue plage de zéros (au moins deux) à compacter.
        var meilleurDebut = -1
        var meilleureLongueur = 0
        var i = 0
        while (i < 8) {
            if (groupes[i] == 0) {
                var j = i
                while (j < 8 && groupes[j] == 0) j++
                if (j - i > meilleureLongueur) {
                    meilleurDebut = i
                    meilleureLongueur = j - i
                }
                i = j
            } else {
                i++
            }
        }
        // A lone zero group stays "0" and is never written as "::".
        if (meilleureLongueur < 2) {
            return groupes.joinToString(":") { it.toString(16) }
        }
        val avant = groupes.take(meilleurDebut).joinToString(":") { it.toString(16) }
        val apres = groupes.drop(meilleurDebut + meilleureLongueur).joinToString(":") { it.toString(16) }
        // A run at either end leaves avant or apres empty, giving "::1", "fe80::", or "::" when
        // every group is zero.
        return "$avant::$apres"
    }

    /**
     * Convertit un texte (adresse ou nom d'hôte) en adresse brute via
     * [InetAddress.getByName], ou `null` en cas d'échec.
     */
    fun depuisTexte(texte: String): ByteArray? = runCatching {
        InetAddress.getByName(texte).address
    }.getOrNull()
}

package fr.nortano.androidcleaner.journal

/**
 * Décodage des réponses DNS (format RFC 1035), pour relier des adresses IP
 * aux noms d'hôte interrogés.
 */
object Dns {

    const val PORT = 53

    private const val TYPE_A = 1
    private const val TYPE_CNAME = 5
    private const val TYPE_AAAA = 28

    /**
     * The default data-class equality would compare arrays by identity, so both methods compare
     * content instead.
     */
    data class Enregistrement(val nom: String, val adresse: ByteArray) {
        override fun equals(other: Any?) = other is Enregistrement &&
            nom == other.nom && adresse.contentEquals(other.adresse)
        override fun hashCode() = 31 * nom.hashCode() + adresse.contentHashCode()
    }

    /**
     * Extrait les correspondances nom → adresse d'une réponse DNS (corps UDP,
     * ou message après retrait du préfixe de longueur en TCP). Retourne une
     * liste vide en cas de message vide, tronqué ou invalide.
     */
    fun analyserReponse(octets: ByteArray, debut: Int, longueur: Int): List<Enregistrement> {
        val fin = debut + longueur
        // 12 bytes is the fixed DNS header size.
        if (longueur < 12 || fin > octets.size) return emptyList()
        val drapeaux = Paquet.lire16(octets, debut + 2)
        // The top flag bit (QR) is set only on responses.
        if (drapeaux and 0x8000 == 0) return emptyList() // pas une réponse

        val nbQuestions = Paquet.lire16(octets, debut + 4)
        val nbReponses = Paquet.lire16(octets, debut + 6)
        var position = debut + 12
        var nomQuestion: String? = null
        repeat(nbQuestions) {
            val lu = lireNom(octets, position, debut, fin) ?: return emptyList()
            // Only the first question name serves as the root for CNAME rattachment.
            if (nomQuestion == null) nomQuestion = lu.first
            // Skips the 2-byte QTYPE and 2-byte QCLASS.
            position = lu.second + 4 // type + classe
            if (position > fin) return emptyList()
        }

        val alias = HashMap<String, String>()
        val resultats = ArrayList<Enregistrement>()
        repeat(nbReponses) {
            // Truncation inside the answers returns the records decoded so far rather than an
            // empty list.
            val lu = lireNom(octets, position, debut, fin) ?: return resultats
            position = lu.second
            // After the name, the fixed part of a record is type 2 + class 2 + TTL 4 + length 2 =
            // 10 bytes.
            if (position + 10 > fin) return resultats
            val type = Paquet.lire16(octets, position)
            val longueurDonnees = Paquet.lire16(octets, position + 8)
            val donnees = position + 10
            if (donnees + longueurDonnees > fin) return resultats
            when {
                // Records of other types, or with an unexpected length, are skipped, but position
                // still advances past them.
                type == TYPE_A && longueurDonnees == 4 ->
                    resultats.add(Enregistrement(lu.first, octets.copyOfRange(donnees, donnees + 4)))
                type == TYPE_AAAA && longueurDonnees == 16 ->
                    resultats.add(Enregistrement(lu.first, octets.copyOfRange(donnees, donnees + 16)))
                type == TYPE_CNAME -> {
                    val cible = lireNom(octets, donnees, debut, fin)
                    // The map goes from target to owner, so the walk below moves back toward the
                    // question name.
                    if (cible != null) alias[cible.first] = lu.first
                }
            }
            position = donnees + longueurDonnees
        }

        // Rattache les CNAME : une adresse obtenue pour la cible d'un alias
        // est attribuée à l'hôte interrogé.
        val racine = nomQuestion ?: return resultats
        return resultats.map { e ->
            var nom = e.nom
            var sauts = 0
            // At most 8 hops, which stops cycles such as a→b, b→a.
            while (nom != racine && alias[nom] != null && sauts++ < 8) nom = alias[nom]!!
            // Records whose chain never reaches the question name keep their own name.
            if (nom == racine) e.copy(nom = racine) else e
        }
    }

    /**
     * Décode un flux TCP DNS (messages préfixés de leur longueur, RFC 1035
     * §4.2.2) et retourne tous les enregistrements de toutes les réponses.
     */
    fun analyserFluxTcp(octets: ByteArray, debut: Int, longueur: Int): List<Enregistrement> {
        val fin = debut + longueur
        if (longueur < 2 || fin > octets.size) return emptyList()
        val resultats = ArrayList<Enregistrement>()
        var position = debut
        while (position + 2 <= fin) {
            val taille = Paquet.lire16(octets, position)
            // A zero length, or a message running past the end, stops the loop, so an incomplete
            // trailing message is ignored.
            if (taille == 0 || position + 2 + taille > fin) break
            resultats.addAll(analyserReponse(octets, position + 2, taille))
            position += 2 + taille
        }
        return resultats
    }

    /**
     * Lit un nom DNS (séquence d'étiquettes avec compression par pointeurs).
     * Retourne le nom en minuscules et l'index juste après le nom (ou après
     * le premier pointeur). Les pointeurs sont relatifs à `debutMessage` et
     * bornés (longueur, sauts) pour résister aux boucles malveillantes.
     */
    private fun lireNom(
        octets: ByteArray,
        position: Int,
        debutMessage: Int,
        fin: Int,
    ): Pair<String, Int>? {
        val etiquettes = ArrayList<String>()
        var i = position
        // Reading resumes after the first pointer only. Later pointers in the chain do not change
        // this index.
        var suite = -1
        var sauts = 0
        while (true) {
            if (i >= fin) return null
            val longueur = octets[i].toInt() and 0xFF
            when {
                longueur == 0 -> {
                    i++
                    break
                }
                longueur and 0xC0 == 0xC0 -> {
                    // More than 17 jumps returns null, which cuts pointer loops.
                    if (i + 1 >= fin || sauts++ > 16) return null
                    // The offset has 14 bits. For example, 0xC0 0x0C gives 12, the first byte
                    // after the header.
                    val decalage = ((longueur and 0x3F) shl 8) or (octets[i + 1].toInt() and 0xFF)
                    if (suite < 0) suite = i + 2
                    // An offset beyond the message is rejected by the i >= fin test on the next
                    // turn.
                    i = debutMessage + decalage
                }
                longueur > 63 -> return null // étiquette non standard (0x40/0x80 réservés)
                i + 1 + longueur > fin -> return null
                else -> {
                    // ISO-8859-1 maps each byte to exactly one character, so decoding never fails.
                    etiquettes.add(String(octets, i + 1, longueur, Charsets.ISO_8859_1))
                    i += 1 + longueur
                }
            }
        }
        // Lowercased so that names compare case-insensitively. The root name (a single zero byte)
        // yields an empty string.
        return Pair(etiquettes.joinToString(".").lowercase(), if (suite >= 0) suite else i)
    }
}

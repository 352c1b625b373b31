package fr.nortano.androidcleaner.journal

/**
 * Une ligne du journal tcpdump-like.
 *
 * Si [nomDns] est renseigné, l'adresse distante (destination en sortie,
 * source en entrée) est affichée sous la forme « nom:port [IP] ».
 */
data class LigneJournal(
    val heureMs: Long,
    val sens: Sens,
    val protocole: String,
    val source: String,
    val destination: String,
    val taille: Int,
    val drapeaux: String,
    val application: String,
    val nomDns: String? = null,
) {
    fun texte(): String {
        // The DNS name goes on the remote side only: destination when outgoing, source when
        // incoming.
        val(gauche, droite) = when (nomDns) {
            null -> source to destination
            else -> when (sens) {
                Sens.SORTANT -> source to avecNom(destination, nomDns)
                Sens.ENTRANT -> avecNom(source, nomDns) to destination
            }
        }
        val parties = buildList {
            add(Formatage.heure(heureMs))
            add(sens.fleche)
            add(protocole)
            add("$gauche → $droite")
            add(Formatage.octets(taille))
            if (drapeaux.isNotEmpty()) add(drapeaux)
            add(application)
        }
        return parties.joinToString("  ")
    }

    fun correspond(filtre: String): Boolean {
        if (filtre.isBlank()) return true
        // Case-insensitive substring match on the rendered line, so it also hits DNS names,
        // formatted sizes and the application.
        val requete = filtre.trim().lowercase()
        return texte().lowercase().contains(requete)
    }

    companion object {
        /** Hôte (IPv6 entre crochets ou hôte simple) suivi de ":port". */
        private val AVEC_PORT = Regex("""^(\[[^\]]+\]|[^:]+):(\d+)$""")

        /** "203.0.113.14:443" → "nom:443 [203.0.113.14]". */
        fun avecNom(adresse: String, nom: String): String {
            // Without a trailing :port, such as an unbracketed IPv6 address, the whole address
            // goes in brackets.
            val correspondance = AVEC_PORT.find(adresse)
                ?: return "$nom [${adresse}]"
            val hote = correspondance.groupValues[1]
            val port = correspondance.groupValues[2]
            // "[2001:db8::1]:443" becomes "nom:443 [2001:db8::1]".
            return "$nom:$port [${hote.trim('[', ']')}]"
        }
    }
}

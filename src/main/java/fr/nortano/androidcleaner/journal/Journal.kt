package fr.nortano.androidcleaner.journal

/**
 * Explique pourquoi la liste est vide, ou rien si elle ne l'est pas : le filtre
 * écarte toutes les lignes, le service écoute mais rien ne passe encore, ou
 * aucune capture n'est active.
 */
fun messageListeVide(actif: Boolean, lignesAffichees: Int, lignesTotales: Int, filtre: String): String? =
    when {
        lignesAffichees > 0 -> null
        // This is checked before actif, so an active capture whose lines are all filtered out
        // still points at the filter.
        lignesTotales > 0 && filtre.isNotBlank() -> "Aucune ligne ne correspond au filtre."
        actif -> "En attente du premier paquet…"
        else -> "Aucun paquet. Activez la capture pour commencer."
    }

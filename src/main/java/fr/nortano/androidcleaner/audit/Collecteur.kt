package fr.nortano.androidcleaner.audit

import android.content.Context

/**
 * **Interface commune à tous les collecteurs d'anomalies.**
 *
 * Chaque signal de surveillance (origine d'installation, accessibilité, VPN…) est implémenté
 * comme un [Collecteur] distinct. Ainsi :
 * - ajouter un nouveau contrôle se résume à écrire une nouvelle classe implémentant cette interface ;
 * - l'ensemble des vérifications est simplement la **liste** des collecteurs assemblée dans [Auditeur].
 */
interface Collecteur {
    /** Étiquette lisible du collecteur. */
    val nom: String

    /**
     * Inspecte l'appareil et renvoie la liste (éventuellement vide) des anomalies trouvées.
     */
    fun collecter(contexte: Context): List<Constat>
}

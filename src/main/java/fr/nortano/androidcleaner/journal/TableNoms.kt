package fr.nortano.androidcleaner.journal

import java.io.IOException

/**
 * Table de mémoire courte associant une adresse IP à un nom d’hôte, à
 * partir des réponses DNS observées. Son rôle est d’apporter du contexte :
 * « cette adresse est Google » vaut mieux qu’une simple suite de chiffres.
 *
 * Cette table n’est en aucun cas propre à un vendeur. Elle ne fait que
 * mémoriser ce que l’appareil a interrogé lui‑même, de manière dynamique,
 * dans la limite mémoire de son exécution ; rien n’est figé d’avance.
 *
 * Elle est bornée : au‑delà de [capacite] entrées, les plus anciennes sont
 * éliminées. Son empreinte mémoire reste ainsi bornée.
 */
class TableNoms(
    /** Nombre maximal d’associations conservées. */
    val capacite: Int = CAPACITE_PAR_DEFAUT
) {
    init {
        // A capacity of zero would make removeEldestEntry evict every entry right after it is
        // added, leaving the table always empty.
        require(capacite > 0) { "capacité nulle" }
    }

    /**
     * Access order is off, so reading a name through nom() never makes an entry younger; only
     * apprendre does.
     */
    private val noms = object : LinkedHashMap<String, String>(16, 0.75f, false) {
        // L’ordre d’insertion vaut ici ordre d’ancienneté : l’entrée la plus
        // ancienne est évincée dès que la borne est dépassée.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean {
            // Checked after each insertion, so at most one entry leaves per call: with 2000, the
            // 2001st distinct address drops the oldest.
            return size > capacite
        }
    }

    /** Nombre d’associations actuellement mémorisées. */
    val taille: Int
        get() = noms.size

    /** Mémorise, dans l’ordre de la liste, les associations d’une réponse DNS. */
    @Throws(IOException::class)
    fun apprendre(enregistrements: List<Dns.Enregistrement>) {
        // If one record throws, those before it stay stored and the rest are skipped.
        for (enregistrement in enregistrements) {
            apprendre(enregistrement.adresse, enregistrement.nom)
        }
    }

    /**
     * Mémorise l’association. Les noms vides sont ignorés, et une nouvelle
     * réponse fait foi sur une précédente pour la même adresse.
     */
    @Throws(IOException::class)
    fun apprendre(adresse: ByteArray, nom: String) {
        if (nom.isBlank()) return
        val lisible = AdressesIp.lisible(adresse)
        // L’éviction suit l’ordre d’insertion : ôter puis réinsérer place
        // une adresse à la fin, et taille et ancienneté restent exactes.
        noms.remove(lisible)
        noms[lisible] = nom
    }

    /** Le nom mémorisé pour cette adresse lisible, ou null. */
    fun nom(adresseLisible: String): String? = noms[adresseLisible]

    companion object {
        /** Borne par défaut. */
        const val CAPACITE_PAR_DEFAUT: Int = 2000
    }
}

package fr.nortano.androidcleaner

/** Une barre du graphique d'usage. */
data class BarreGraphe(
    val libelle: String,
    val valeur: Long,
    val valeurAffichee: String,
    val souligne: Boolean = false,
)

package fr.nortano.androidcleaner.audit

/** Résumé de l'appareil pour le rapport. */
data class InfosAppareil(
    val modele: String,
    val android: String,
    val patchSecurite: String,
    val root: Boolean,
)

package fr.nortano.androidcleaner.audit

/** Un constat individuel d'audit, éventuellement rattaché à un paquet ([paquet] peut être null). */
data class Constat(
    val controle: String,
    val gravite: Gravite,
    val paquet: String? = null,
    val libelle: String?,
    val detail: String,
    val action: String? = null,
)

package fr.nortano.androidcleaner.audit

/** Niveau de gravité d'un constat d'audit. */
enum class Gravite(val libelleJson: String) {
    /**
     * Listed from most to least severe; libelleJson holds the lowercase label.
     */
    CRITIQUE("critique"),
    ELEVE("eleve"),
    MOYEN("moyen"),
    INFO("info"),
}

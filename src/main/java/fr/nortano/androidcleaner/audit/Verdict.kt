package fr.nortano.androidcleaner.audit

/**
 * Verdict d'audit. Les libellés bruts sont ceux écrits dans le format JSON,
 * c'est pourquoi ils sont minuscules et avec underscore.
 */
enum class Verdict(val libelleJson: String) {
    /**
     * These labels are written to JSON, so changing one breaks reading of existing data.
     */
    PROPRE("propre"),
    A_VERIFIER("a_verifier"),
    SUSPECT("suspect"),
}

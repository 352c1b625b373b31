package fr.nortano.androidcleaner.audit

/** Le document complet du rapport. */
data class Rapport(
    val schema: Int = 1,
    val genereLe: String,
    val appareil: InfosAppareil,
    val verdict: Verdict,
    val constats: List<Constat>,
)

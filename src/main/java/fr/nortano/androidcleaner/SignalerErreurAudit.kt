package fr.nortano.androidcleaner

/**
 * Présente une erreur d'analyse à l'utilisateur.
 */
internal fun signalerErreurAudit(
    exception: Exception,
    etat: EtatAudit
) {
    // A null exception message shows this fixed fallback text instead.
    etat.erreur = exception.message ?: "Erreur inconnue pendant l’analyse."
}

package fr.nortano.androidcleaner

/**
 * Présente une erreur d'analyse à l'utilisateur.
 */
internal suspend fun signalerErreurAudit(
    exception: Exception,
    erreurDelegate: EtatAudit
) {
    // A null exception message shows this fixed fallback text instead.
    setErreur(erreurDelegate, exception.message ?: "Erreur inconnue pendant l’analyse.")
}

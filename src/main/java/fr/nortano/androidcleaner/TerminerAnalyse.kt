package fr.nortano.androidcleaner

/**
 * Clôt l'état « en cours d'analyse » à la fin d'une analyse.
 */
internal suspend fun terminerAnalyse(analyseEnCoursDelegate: EtatAudit) {
    // Passing false ends the analysis-in-progress state held by this delegate.
    setAnalyseEnCours(analyseEnCoursDelegate, false)
}

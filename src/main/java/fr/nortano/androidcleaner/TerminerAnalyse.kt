package fr.nortano.androidcleaner

/**
 * Clôt l'état « en cours d'analyse » à la fin d'une analyse.
 */
internal fun terminerAnalyse(etat: EtatAudit) {
    // Setting false ends the analysis-in-progress state.
    etat.analyseEnCours = false
}

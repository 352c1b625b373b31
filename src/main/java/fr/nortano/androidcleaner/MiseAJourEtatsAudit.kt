package fr.nortano.androidcleaner

import fr.nortano.androidcleaner.audit.HistoriqueFlux
import fr.nortano.androidcleaner.audit.Rapport
import fr.nortano.androidcleaner.audit.ResumeApplications

/**
 * Enregistre les trois états issus d'une analyse.
 */
internal fun miseAJourEtatsAudit(
    resultat: Rapport,
    synthese: Map<String, ResumeApplications.Resume>,
    series: List<HistoriqueFlux.SerieApplication>,
    etat: EtatAudit
) {
    // Each value goes to its own state, in this order: the report, then the per-package
    // summary, then the series.
    etat.rapport = resultat
    etat.resumes = synthese
    etat.emetteurs = series
}

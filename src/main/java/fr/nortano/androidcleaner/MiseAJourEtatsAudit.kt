package fr.nortano.androidcleaner

import fr.nortano.androidcleaner.audit.HistoriqueFlux
import fr.nortano.androidcleaner.audit.Rapport
import fr.nortano.androidcleaner.audit.ResumeApplications

/**
 * Enregistre les trois états issus d'une analyse.
 */
internal suspend fun miseAJourEtatsAudit(
    resultat: Rapport,
    synthese: Map<String, ResumeApplications.Resume>,
    series: List<HistoriqueFlux.SerieApplication>,
    rapportDelegate: EtatAudit,
    resumesDelegate: EtatAudit,
    emetteursDelegate: EtatAudit
) {
    // Each value goes to its own delegate, in this order: the report, then the per-package
    // summary, then the series.
    setRapport(rapportDelegate, resultat)
    setResumes(resumesDelegate, synthese)
    setEmetteurs(emetteursDelegate, series)
}

/*
 * Builds a per-package summary by turning the report, traffic series and usages into the inputs
 * that ResumeApplications.calculer takes, then passing them to it.
 */
package fr.nortano.androidcleaner

import android.content.Context
import fr.nortano.androidcleaner.audit.HistoriqueFlux
import fr.nortano.androidcleaner.audit.Rapport
import fr.nortano.androidcleaner.audit.ResumeApplications
import fr.nortano.androidcleaner.audit.collecteurs.UsageApplication

/**
 * Rassemble rapport, trafic et usages en un résumé par paquet.
 */
internal fun calculerSynthese(
    context: Context,
    resultat: Rapport,
    toutLeTrafic: List<HistoriqueFlux.SerieApplication>,
    usages: Map<String, UsageApplication>
): Map<String, ResumeApplications.Resume> {
    // Findings and series with no package are dropped. If two series share a package, toMap keeps
    // the sent and received totals of the last one.
    return ResumeApplications.calculer(
        context,
        resultat.constats.mapNotNull { it.paquet },
        toutLeTrafic.mapNotNull { serie ->
            serie.paquet?.let { it to ResumeApplications.Trafic(serie.emisTotal, serie.recuTotal) }
        }.toMap(),
        usages.mapValues { it.value.derniereUtilisation }
    )
}

package fr.nortano.androidcleaner

import android.content.Context
import fr.nortano.androidcleaner.audit.HistoriqueFlux

/**
 * Lit les principaux émetteurs avec les réglages par défaut de l'historique.
 */
internal fun lirePrincipauxEmetteurs(context: Context): List<HistoriqueFlux.SerieApplication> {
    // Only the context is passed, so principauxEmetteurs uses its default arguments.
    return HistoriqueFlux.principauxEmetteurs(context)
}

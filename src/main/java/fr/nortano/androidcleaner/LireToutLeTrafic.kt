package fr.nortano.androidcleaner

import android.content.Context
import fr.nortano.androidcleaner.audit.HistoriqueFlux

/**
 * Lit l'historique du trafic utilisé pour la synthèse des applications.
 */
internal fun lireToutLeTrafic(context: Context): List<HistoriqueFlux.SerieApplication> {
    // Unlike lirePrincipauxEmetteurs, this passes 30 and 1000 instead of the defaults.
    return HistoriqueFlux.principauxEmetteurs(context, 30, 1000)
}

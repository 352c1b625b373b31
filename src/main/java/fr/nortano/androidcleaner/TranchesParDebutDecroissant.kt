package fr.nortano.androidcleaner

import fr.nortano.androidcleaner.audit.HistoriqueFlux

/**
 * Comparateur interne utilisé pour trier les tranches par date de début décroissante.
 */
private class TranchesParDebutDecroissant<T> : Comparator<Pair<T, HistoriqueFlux.TrancheFlux>> {
    /**
     * b is compared with a rather than a with b, so the latest debut sorts first.
     */
    override fun compare(a: Pair<T, HistoriqueFlux.TrancheFlux>, b: Pair<T, HistoriqueFlux.TrancheFlux>): Int =
        compareValues(b.second.debut, a.second.debut)
}

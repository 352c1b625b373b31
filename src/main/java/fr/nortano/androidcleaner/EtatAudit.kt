package fr.nortano.androidcleaner

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.nortano.androidcleaner.audit.Autorisations
import fr.nortano.androidcleaner.audit.HistoriqueFlux
import fr.nortano.androidcleaner.audit.Rapport
import fr.nortano.androidcleaner.audit.ResumeApplications

/**
 * État de la page AUDIT : des variables OBSERVABLES (mutableStateOf). Sans
 * elles, un changement de rapport n'entraînerait pas de recomposition —
 * l'écran ne se mettrait pas à jour.
 *
 * `rapport = null` tant qu'aucun instantané n'a été pris.
 */
class EtatAudit {
    /** Le dernier instantané, ou null tant qu'on n'a rien mesuré. */
    var rapport by mutableStateOf<Rapport?>(null)

    /** Vrai pendant l'analyse. */
    var analyseEnCours by mutableStateOf(false)

    /** Message d'erreur de la dernière analyse, ou null. */
    var erreur by mutableStateOf<String?>(null)

    /** La fiche d'application ouverte, ou null si on est sur la liste. */
    var fiche by mutableStateOf<Autorisations.DetailApplication?>(null)

    /** Le résumé de comportement de chaque package. Une map VIDE tant qu'on n'a rien mesuré. */
    var resumes by mutableStateOf<Map<String, ResumeApplications.Resume>>(emptyMap())

    /** Les séries par application émettrice. Liste VIDE tant qu'on n'a rien mesuré. */
    var emetteurs by mutableStateOf<List<HistoriqueFlux.SerieApplication>>(emptyList())
}

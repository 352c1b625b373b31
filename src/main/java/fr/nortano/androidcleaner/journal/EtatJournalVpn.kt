package fr.nortano.androidcleaner.journal

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

/**
 * Point de rencontre entre le service (écrivain) et l'écran (lecteur).
 *
 * Le service écrit, l'écran observe et interroge [journal].
 */
object EtatJournalVpn {
    /**
     * This is the one journal for the whole process, shared by the service and the screen.
     */
    val journal = JournalPaquets()

    /** La [JournalPaquets.version] du journal, relue périodiquement ; n'émet qu'à chaque changement. */
    val versionJournal: Flow<Long> = flow {
        while (true) {
            emit(journal.version)
            delay(INTERVALLE_LECTURE_MS)
        }
    }.distinctUntilChanged()

    private const val INTERVALLE_LECTURE_MS = 250L

    private val actifInterne = MutableStateFlow(false)
    val actif: StateFlow<Boolean> = actifInterne

    /** Dernier motif d'arrêt, ou null. */
    private val erreurInterne = MutableStateFlow<String?>(null)
    val erreur: StateFlow<String?> = erreurInterne

    /** Description lisible des DNS utilisés, ou null. */
    private val dnsInterne = MutableStateFlow<String?>(null)
    val dns: StateFlow<String?> = dnsInterne

    /**
     * Every call replaces the error, so marking active without an error clears the last stop
     * reason.
     */
    internal fun marquer(actif: Boolean, erreur: String? = null) {
        actifInterne.value = actif
        erreurInterne.value = erreur
    }

    internal fun decrireDns(texte: String?) {
        dnsInterne.value = texte
    }
}

package fr.nortano.androidcleaner.audit.collecteurs

/**
 * Utilisation d'une application : dernier usage, temps passé au premier plan
 * et nombre de services de fond récents.
 */
data class UsageApplication(
    val paquet: String,
    val derniereUtilisation: Long,
    val tempsAvantPlanMs: Long,
    val servicesFondRecents: Int,
)

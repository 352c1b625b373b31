/*
 * Merges Android usage history into one record per package, keyed by package name. A 30-day
 * statistics query supplies the last use and the summed foreground time. Then, on API 29 and
 * later, a 24-hour event scan counts foreground service starts. Both passes read and rewrite the
 * same linked map through copy, so a package seen only in the second pass still gets an entry.
 * Without usage access the function returns an empty map before it queries anything.
 */
package fr.nortano.androidcleaner.audit.collecteurs

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build

import fr.nortano.androidcleaner.audit.AccesUsage
import kotlin.math.max

/**
 * 86,400,000 ms, the window of the foreground service event scan.
 */
private const val DUREE_VINGT_QUATRE_HEURES_MS = 24L * 60L * 60L * 1_000L

/**
 * 2,592,000,000 ms, which is larger than Int.MAX_VALUE, so every factor is a Long literal to keep
 * the product from overflowing.
 */
private const val DUREE_TRENTE_JOURS_MS = 30L * 24L * 60L * 60L * 1_000L

/**
 * Lit l'historique d'utilisation d'Android : dernière utilisation et temps au premier
 * plan sur 30 jours, puis démarrages de services de premier plan sur 24 heures.
 * Renvoie une table vide si l'accès aux données d'utilisation n'est pas accordé.
 */
fun lireUsages(contexte: Context): Map<String, UsageApplication> {
    if (!AccesUsage.accorde(contexte)) return emptyMap()
    // Both queries share one end instant, so the 30-day and 24-hour windows end together.
    val fin = System.currentTimeMillis()
    val gestionnaire = contexte.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    // The linked map keeps packages in the order they were first seen.
    val usages = linkedMapOf<String, UsageApplication>()
    // INTERVAL_BEST can return several buckets for the same package over 30 days. Foreground times
    // are summed and the latest use wins. A null result is treated as no statistics.
    val statistiques = gestionnaire.queryUsageStats(
        UsageStatsManager.INTERVAL_BEST,
        fin - DUREE_TRENTE_JOURS_MS,
        fin
    ) ?: emptyList()
    statistiques.forEach { usage ->
        val paquet = usage.packageName ?: return@forEach
        val actuel = usages[paquet] ?: UsageApplication(paquet, 0L, 0L, 0)
        // Example: buckets of 10 and 5 minutes whose lastTimeUsed are 100 and 200 give 15 minutes
        // and 200. The order of the buckets does not matter, since the sum and max give the same
        // result either way.
        usages[paquet] = actuel.copy(
            derniereUtilisation = max(
                actuel.derniereUtilisation,
                usage.lastTimeUsed
            ),
            tempsAvantPlanMs = (actuel.tempsAvantPlanMs + usage.totalTimeInForeground)
        )
    }
    // FOREGROUND_SERVICE_START exists only from API 29. Below that, servicesFondRecents stays 0
    // for every package.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Events come one at a time from the returned cursor, and hasNextEvent must be checked
        // before each getNextEvent.
        val evenements = gestionnaire.queryEvents(fin - DUREE_VINGT_QUATRE_HEURES_MS, fin)
        // A single Event is reused; each getNextEvent call overwrites its fields.
        val evenement = UsageEvents.Event()
        while (evenements.hasNextEvent()) {
            evenements.getNextEvent(evenement)
            // All other event types are skipped, so only service starts are counted.
            if (evenement.eventType != UsageEvents.Event.FOREGROUND_SERVICE_START) continue
            val paquet = evenement.packageName ?: continue
            // A package with service starts but no usage statistics still gets an entry, with zero
            // times.
            val actuel = usages[paquet] ?: UsageApplication(paquet, 0L, 0L, 0)
            // Each start event adds one, so three starts in 24 hours raise servicesFondRecents by
            // 3 over what the first pass stored.
            usages[paquet] = actuel.copy(servicesFondRecents = actuel.servicesFondRecents + 1)
        }
    }
    // The mutable linked map is returned as it is, typed as a read-only Map.
    return usages
}

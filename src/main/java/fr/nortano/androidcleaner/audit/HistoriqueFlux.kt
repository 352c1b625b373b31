package fr.nortano.androidcleaner.audit

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager

/**
 * Agrège le trafic réseau *historique* par application (UID) et par tranches horaires.
 *
 * S'appuie sur [NetworkStatsManager] via l'accès à l'usage. Donne le **volume de données émises**
 * et reçues par application et par période.
 *
 * Seul le trafic dont [NetworkStats.Bucket.getTag] est nul est pris en compte.
 */
object HistoriqueFlux {

    /** Une tranche horaire de volume de trafic (octets). */
    data class TrancheFlux(val debut: Long, val fin: Long, val recu: Long, val emis: Long)

    /** Série par tranches d'une application (UID), plus ses totaux sur la période. */
    data class SerieApplication(
        val paquet: String?,
        val libelle: String,
        val uid: Int,
        val emisTotal: Long,
        val recuTotal: Long,
        val tranches: List<TrancheFlux>,
    )

    /**
     * Les [limite] applications qui **émettent** le plus de données sur les [jours] derniers jours,
     * avec leur série par tranches horaires. Triées par volume émis décroissant. Vide sans accès à
     * l'usage (ou si la lecture des statistiques est refusée).
     *
     * Synchrone et potentiellement lourd : à appeler hors du thread UI.
     */
    fun principauxEmetteurs(contexte: Context, jours: Int = 7, limite: Int = 8): List<SerieApplication> {
        /**
         * Non-positive limits return early; take() with a negative count would throw.
         */
        if (!AccesUsage.accorde(contexte) || jours <= 0 || limite <= 0) return emptyList()
        val fin = System.currentTimeMillis()
        /**
         * toLong() before multiplying avoids Int overflow from 25 days on (25 × 86,400,000 >
         * 2,147,483,647); 7 days gives 604,800,000 ms.
         */
        val debut = fin - jours.toLong() * 24 * 60 * 60 * 1000
        val nsm = contexte.getSystemService(NetworkStatsManager::class.java)

        // Agrégation par UID (Wi-Fi + mobile superposés), par tranche horaire et en totaux.
        val parUid = LinkedHashMap<Int, FluxUid>()
        try {
            // Both types fill the same map, so an hour sums Wi-Fi and mobile. A SecurityException
            // from either query discards everything gathered.
            agreger(nsm!!, ConnectivityManager.TYPE_WIFI, debut, fin, parUid)
            agreger(nsm, ConnectivityManager.TYPE_MOBILE, debut, fin, parUid)
        } catch (e: SecurityException) {
            return emptyList()
        }

        return parUid.values
            .asSequence()
            .filter { it.uid >= PREMIER_UID_APPLICATION || it.uid == UID_SYSTEME }
            .map { flux ->
                val (paquet, libelle) = identifierApplication(contexte, flux.uid)
                // Map order follows bucket arrival across two queries, so hours are sorted here.
                val tranches = flux.tranches.entries
                    .sortedBy { it.key }
                    .map { TrancheFlux(it.key, it.key + DUREE_HEURE_MS, it.value.recu, it.value.emis) }
                SerieApplication(
                    paquet = paquet,
                    libelle = libelle,
                    uid = flux.uid,
                    emisTotal = flux.emisTotal,
                    recuTotal = flux.recuTotal,
                    tranches = tranches,
                )
            }
            .sortedByDescending { it.emisTotal }
            .take(limite)
            .toList()
    }

    /** Cumule dans [fluxParUid] le trafic de tag nul d'un type de réseau. */
    private fun agreger(
        nsm: NetworkStatsManager,
        typeReseau: Int,
        debut: Long,
        fin: Long,
        fluxParUid: MutableMap<Int, FluxUid>,
    ) {
        nsm.queryDetails(typeReseau, null, debut, fin).use { stats ->
            val bucket = NetworkStats.Bucket()
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket)
                // TAG_NONE buckets carry the UID's total; tagged buckets repeat part of it and
                // would double-count.
                if (bucket.tag != NetworkStats.Bucket.TAG_NONE) continue
                val flux = fluxParUid.getOrPut(bucket.uid) { FluxUid(bucket.uid) }
                // On regroupe par heure ronde.
                val clef = bucket.startTimeStamp / DUREE_HEURE_MS * DUREE_HEURE_MS
                val tranche = flux.tranches.getOrPut(clef) { VolumeTranche() }
                tranche.recu += bucket.rxBytes
                tranche.emis += bucket.txBytes
                flux.recuTotal += bucket.rxBytes
                flux.emisTotal += bucket.txBytes
            }
        }
    }

    /** Résout le premier paquet d'un UID et son libellé (repli sur l'UID si introuvable). */
    private fun identifierApplication(contexte: Context, uid: Int): Pair<String?, String> {
        val pm = contexte.packageManager
        // A shared UID is named after its first package. A UID without one gets a null package and
        // "uid N".
        val paquet = pm.getPackagesForUid(uid)?.firstOrNull() ?: return null to "uid $uid"
        val libelle = try {
            pm.getApplicationInfo(paquet, 0).loadLabel(pm).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            // Falls back to the package name if it vanished since the UID lookup.
            paquet
        }
        return paquet to libelle
    }

    /** Cumul mutable par UID : totaux + tranches horaires. */
    private data class FluxUid(
        val uid: Int,
        var recuTotal: Long = 0,
        var emisTotal: Long = 0,
        val tranches: MutableMap<Long, VolumeTranche> = LinkedHashMap(),
    )

    private data class VolumeTranche(var recu: Long = 0, var emis: Long = 0)

    private const val DUREE_HEURE_MS = 60 * 60 * 1000L
    private const val UID_SYSTEME = 1000
    /** UID à partir desquels ce sont des applications (sous les 10000, comptes système réservés). */
    private const val PREMIER_UID_APPLICATION = 10000
}

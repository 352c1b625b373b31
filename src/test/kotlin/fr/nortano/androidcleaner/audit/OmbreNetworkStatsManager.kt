/*
 * Supplies Robolectric shadows for NetworkStatsManager and NetworkStats, driven by static test
 * state. Tests fill tranches per network type or set echec, and installer puts a manager into a
 * context. Each query builds a fresh NetworkStats whose shadow hands out those buckets one by one.
 * Queries ignore the subscriber and the time range, so the same buckets answer every window. The
 * companion state is shared by all tests and must be cleared with reinitialiser.
 */
package fr.nortano.androidcleaner.audit

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.ContextWrapper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers

/**
 * Doublure de test du service de statistiques réseau, absent sous Robolectric (getSystemService le
 * rend null) alors qu'il existe toujours sur Android. querySummary et queryDetails rendent les
 * tranches que le test a fixées par type de réseau ; les calculs restent ceux du projet.
 */
@Implements(NetworkStatsManager::class)
class OmbreNetworkStatsManager {

    @Implementation
    fun querySummary(networkType: Int, subscriberId: String?, startTime: Long, endTime: Long): NetworkStats =
        statistiques(networkType)

    @Implementation
    fun queryDetails(networkType: Int, subscriberId: String?, startTime: Long, endTime: Long): NetworkStats =
        statistiques(networkType)

    /**
     * Fails before building anything when echec is set. Otherwise it copies the buckets into a new
     * deque, so each result can be read through on its own; a type with nothing set yields no
     * bucket.
     */
    private fun statistiques(networkType: Int): NetworkStats {
        echec?.let { throw it }
        val stats = Shadow.newInstanceOf(NetworkStats::class.java)
        Shadow.extract<OmbreNetworkStats>(stats).restantes.addAll(tranches[networkType].orEmpty())
        return stats
    }

    companion object {
        /** Les tranches rendues pour chaque type de réseau (ConnectivityManager.TYPE_WIFI…). */
        val tranches = mutableMapOf<Int, List<NetworkStats.Bucket>>()

        /** Levée par chaque requête quand elle est fixée. */
        var echec: RuntimeException? = null

        /** Installe le service dans le contexte de base de [contexte]. */
        fun installer(contexte: Context) {
            // The cast requires a ContextWrapper such as an activity. The manager is set on its
            // ContextImpl, so later getSystemService calls return it.
            Shadow.extract<ShadowContextImpl>((contexte as ContextWrapper).baseContext)
                .setSystemService(Context.NETWORK_STATS_SERVICE, Shadow.newInstanceOf(NetworkStatsManager::class.java))
        }

        /**
         * Builds a bucket through its private fields, spanning one hour from debut. For example,
         * debut = now − 7,200,000 ends one hour before now.
         */
        fun tranche(uid: Int, emis: Long, recu: Long, debut: Long, etat: Int = NetworkStats.Bucket.STATE_DEFAULT) =
            NetworkStats.Bucket().also {
                ReflectionHelpers.setField(it, "mUid", uid)
                ReflectionHelpers.setField(it, "mState", etat)
                ReflectionHelpers.setField(it, "mTxBytes", emis)
                ReflectionHelpers.setField(it, "mRxBytes", recu)
                ReflectionHelpers.setField(it, "mBeginTimeStamp", debut)
                ReflectionHelpers.setField(it, "mEndTimeStamp", debut + 3_600_000L)
            }

        /** Rien de fixé : à appeler avant chaque test, l'état est partagé par tous. */
        fun reinitialiser() {
            tranches.clear()
            echec = null
        }
    }
}

/** Doublure de test d'un résultat de requête : parcourt les tranches fixées par le test. */
@Implements(NetworkStats::class)
class OmbreNetworkStats {
    /**
     * Buckets not yet handed out, consumed from the front.
     */
    val restantes = ArrayDeque<NetworkStats.Bucket>()

    @Implementation
    fun hasNextBucket(): Boolean = restantes.isNotEmpty()

    @Implementation
    fun getNextBucket(bucket: NetworkStats.Bucket): Boolean {
        // Copies every field into the caller's bucket, which the caller may reuse across calls,
        // and returns false once the deque is empty. mTag is copied too and keeps its default,
        // since tranche never sets it.
        val suivante = restantes.removeFirstOrNull() ?: return false
        for (champ in listOf("mUid", "mTag", "mState", "mTxBytes", "mRxBytes", "mBeginTimeStamp", "mEndTimeStamp")) {
            ReflectionHelpers.setField(bucket, champ, ReflectionHelpers.getField<Any>(suivante, champ))
        }
        return true
    }

    /**
     * Nothing to release.
     */
    @Implementation
    fun close() = Unit
}

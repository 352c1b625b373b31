/*
 * Adds up bytes sent and received per UID over Wi-Fi and mobile for the last 30 days, then flags
 * apps whose outgoing traffic is high compared with incoming traffic or with their foreground use.
 * agreger fills one map shared by both network queries. identifierApplication turns each UID into
 * a package and a label, evaluer chooses the control and severity, and detail writes the matching
 * text. Missing usage access, or a SecurityException while reading the statistics, yields a single
 * "unavailable" finding instead. Findings are returned sorted by bytes sent, largest first.
 */
package fr.nortano.androidcleaner.audit.collecteurs

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.provider.Settings
import fr.nortano.androidcleaner.audit.AccesUsage
import fr.nortano.androidcleaner.audit.Collecteur
import fr.nortano.androidcleaner.audit.Constat
import fr.nortano.androidcleaner.audit.Gravite
import fr.nortano.androidcleaner.audit.LibellesFrancais
import java.util.Locale

/**
 * Compare, pour chaque application, le volume de données sortantes
 * mesuré par Android (via [NetworkStatsManager.querySummary], agrégé
 * par UID) à son temps d'utilisation au premier plan.
 *
 * L'analyse couvre les 30 jours précédant l'audit.
 */
class CollecteurFlux : Collecteur {

    override val nom = "flux_reseau"

    override fun collecter(contexte: Context): List<Constat> {
        // Without usage access no traffic is read at all, and the one finding returned opens the
        // usage access settings screen.
        if (!AccesUsage.accorde(contexte)) return listOf(constatIndisponible())

        val finMs = System.currentTimeMillis()
        // The window is 30 × 86,400,000 = 2,592,000,000 ms ending at the current time.
        val debutMs = finMs - DUREE_TRENTE_JOURS_MS

        val gestionnaire = contexte.getSystemService(NetworkStatsManager::class.java)
        val fluxParUid = mutableMapOf<Int, FluxUid>()

        try {
            // Both calls add into the same map, so an app's Wi-Fi and mobile bytes are summed. The
            // !! throws NullPointerException if the service is absent, and this catch does not
            // handle it.
            agreger(gestionnaire!!, ConnectivityManager.TYPE_WIFI, debutMs, finMs, fluxParUid)
            agreger(gestionnaire, ConnectivityManager.TYPE_MOBILE, debutMs, finMs, fluxParUid)
        } catch (e: SecurityException) {
            // Statistiques réseau illisibles : on signale l'analyse comme indisponible.
            return listOf(constatIndisponible())
        }

        val usages = lireUsages(contexte)

        return fluxParUid.values
            .asSequence()
            // Ne garde que les UID d'applications et l'UID système.
            .filter { it.uid >= PREMIER_UID_APPLICATION || it.uid == UID_SYSTEME }
            .mapNotNull { flux ->
                val (paquet, libelle) = identifierApplication(contexte, flux.uid)
                // Sans donnée d'utilisation, l'application est considérée comme ouverte.
                val ouverteParUtilisateur =
                    paquet?.let { usages[it] }?.let { it.tempsAvantPlanMs > 0L } ?: true

                // Flows that reach no threshold in evaluer are removed from the result here.
                val (controle, gravite) = evaluer(flux, ouverteParUtilisateur) ?: return@mapNotNull null
                val constat = Constat(
                    controle = controle,
                    gravite = gravite,
                    paquet = paquet,
                    libelle = libelle,
                    detail = detail(flux, controle)
                )
                // The sent total travels alongside each finding only so the list can be sorted by
                // it before the number is discarded.
                constat to flux.txTotal
            }
            .sortedByDescending { it.second }
            .map { it.first }
            .toList()
    }

    private fun agreger(
        gestionnaire: NetworkStatsManager,
        reseau: Int,
        debutMs: Long,
        finMs: Long,
        fluxParUid: MutableMap<Int, FluxUid>
    ) {
        // Passing null as the subscriber ID queries the given network type; use closes the
        // NetworkStats once iteration ends.
        gestionnaire.querySummary(reseau, null, debutMs, finMs).use { totaux ->
            val bucket = NetworkStats.Bucket()
            while (totaux.hasNextBucket()) {
                totaux.getNextBucket(bucket)
                // Seuls les volumes non étiquetés sont comptés.
                if (bucket.tag != NetworkStats.Bucket.TAG_NONE) continue
                // The same UID appears in several buckets, for example one per state and one per
                // network type. Each bucket is merged by adding its bytes into a new FluxUid.
                val existant = fluxParUid[bucket.uid]
                fluxParUid[bucket.uid] = FluxUid(
                    uid = bucket.uid,
                    rxTotal = (existant?.rxTotal ?: 0L) + bucket.rxBytes,
                    txTotal = (existant?.txTotal ?: 0L) + bucket.txBytes,
                    txArrierePlan = (existant?.txArrierePlan ?: 0L) +
                        if (bucket.state == NetworkStats.Bucket.STATE_DEFAULT) bucket.txBytes else 0L
                )
            }
        }
    }

    private fun identifierApplication(contexte: Context, uid: Int): Pair<String?, String> {
        val gestionnaire = contexte.packageManager
        // When several packages share a UID the first one is used. When there is none, the package
        // is null and the label is "uid N".
        val paquet = gestionnaire.getPackagesForUid(uid)?.firstOrNull()
            ?: return null to "uid $uid"
        val libelle = try {
            // If the package cannot be found, the label falls back to the package name.
            gestionnaire.getApplicationInfo(paquet, 0).loadLabel(gestionnaire).toString()
        } catch (_: PackageManager.NameNotFoundException) {
            paquet
        }
        return paquet to libelle
    }

    private fun detail(flux: FluxUid, controle: String): String = when (controle) {
        CONTROLE_ARRIERE_PLAN -> {
            // Example: 9 MiB background out of 10 MiB sent gives 90, printed as "90". txTotal
            // cannot be 0 here, because evaluer picks this control only when txTotal is at least 5
            // MiB.
            val part = (flux.txArrierePlan.toDouble() / flux.txTotal * 100)
            "${LibellesFrancais.volume(flux.txTotal)} émis sur 30 jours, dont " +
                String.format(Locale.FRANCE, "%.0f", part) + " % classés en " +
                "arrière-plan par Android, alors que l'application n'a pas été ouverte " +
                "une seule fois en 30 jours."
        }
        CONTROLE_RATIO_SORTANT ->
            "${LibellesFrancais.volume(flux.txTotal)} émis contre " +
                "${LibellesFrancais.volume(flux.rxTotal)} reçus sur 30 jours : " +
                "l'application envoie plus qu'elle ne reçoit."
        else ->
            "${LibellesFrancais.volume(flux.txTotal)} émis contre " +
                "${LibellesFrancais.volume(flux.rxTotal)} reçus sur 30 jours : " +
                "la part de données sortantes est anormalement élevée."
    }

    private fun constatIndisponible() = Constat(
        controle = "flux_reseau_indisponible",
        gravite = Gravite.MOYEN,
        libelle = "Analyse des flux réseau",
        detail = "L'analyse des flux exige l'accès aux données d'utilisation.",
        action = Settings.ACTION_USAGE_ACCESS_SETTINGS
    )

    /** Consommation agrégée pour une application, sur la période d'audit. */
    data class FluxUid(
        val uid: Int,
        val rxTotal: Long,
        val txTotal: Long,
        val txArrierePlan: Long
    )

    companion object {
        private const val CONTROLE_RATIO_ELEVE = "flux_ratio_eleve"
        private const val CONTROLE_RATIO_SORTANT = "flux_ratio_sortant"
        private const val CONTROLE_ARRIERE_PLAN = "flux_arriere_plan"

        private const val PREMIER_UID_APPLICATION = 10_000
        private const val UID_SYSTEME = 1000
        private const val DUREE_TRENTE_JOURS_MS = 30L * 86_400_000L

        private const val KIO = 1024L
        private const val MIO = KIO * KIO
        // 512 × 1024 = 524,288 bytes; any app sending less than this is never reported.
        private const val PLANCHER_VOLUME = 512 * KIO

        private const val SEUIL_VOLUME_ELEVE = 5 * MIO
        private const val SEUIL_VOLUME_MOYEN = 2 * MIO

        /**
         * Associe un flux au contrôle déclenché et à sa gravité,
         * ou retourne null si aucun seuil n'est atteint.
         */
        fun evaluer(flux: FluxUid, ouverteParUtilisateur: Boolean): Pair<String, Gravite>? {
            // Branches are tested in order and the first match wins, so an app can trigger only
            // one control.
            if (flux.txTotal < PLANCHER_VOLUME) return null

            return when {
                // Example: an unopened app sends 6 MiB, 5 MiB of it in background. Since 5 > 4.8
                // and 6 ≥ 5, the result is background at high severity.
                !ouverteParUtilisateur &&
                    flux.txArrierePlan > flux.txTotal * 0.8 &&
                    flux.txTotal >= SEUIL_VOLUME_ELEVE ->
                    CONTROLE_ARRIERE_PLAN to Gravite.ELEVE

                // Example: 6 MiB sent against 4 MiB received gives the outgoing-ratio control at
                // high severity.
                flux.txTotal > flux.rxTotal &&
                    flux.txTotal >= SEUIL_VOLUME_ELEVE ->
                    CONTROLE_RATIO_SORTANT to Gravite.ELEVE

                // Example: 3 MiB sent against 10 MiB received, and 3 > 2.5, gives medium severity.
                // A flow between 512 KiB and 2 MiB never matches any branch.
                flux.txTotal > (flux.rxTotal / 4.0) &&
                    flux.txTotal >= SEUIL_VOLUME_MOYEN ->
                    CONTROLE_RATIO_ELEVE to Gravite.MOYEN

                else -> null
            }
        }
    }
}

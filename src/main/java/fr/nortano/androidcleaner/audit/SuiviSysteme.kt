package fr.nortano.androidcleaner.audit

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/**
 * Suit l'état des paquets système d'une session à l'autre, en local seulement.
 *
 * Détecter qu'un paquet système a changé de version, est apparu ou a disparu
 * rend ces évolutions visibles.
 *
 * Rien ne quitte le téléphone : tout est persisté dans un petit fichier privé
 * à l'application.
 */
object SuiviSysteme {

    private const val FICHIER = "empreinte_systeme.json"

    /** Empreinte mémorisée d'un paquet : sa version et sa date de mise à jour. */
    data class Trace(val version: Long, val miseAJour: Long)

    /**
     * Résultat de la comparaison entre l'empreinte précédente et l'état actuel.
     *
     * `premiereAnalyse` vaut vrai au premier lancement, où il n'y a pas encore
     * de point de comparaison : on mémorise la situation courante comme
     * référence sans lever d'alerte.
     */
    data class Changements(
        val premiereAnalyse: Boolean,
        val apparus: List<String>,
        val disparus: List<String>,
        val misAJour: List<String>,
    )

    /**
     * Relève l'empreinte courante, la compare à la dernière mémorisée, puis
     * enregistre comme nouvelle référence.
     */
    fun comparerEtEnregistrer(contexte: Context): Changements {
        val courant = releverPaquetsSysteme(contexte)
        /**
         * Read the old reference before writing the new one. Reversed, every run would compare the
         * current state with itself and report nothing.
         */
        val precedent = lireEmpreinte(contexte)
        ecrireEmpreinte(contexte, courant)
        return comparer(precedent, courant)
    }

    /**
     * Libellé lisible d'un paquet d'analyse sur l'appareil, déduit d'après
     * l'identifiant technique, ou `null` si ce paquet n'est pas l'un de ceux
     * que le moteur sait reconnaître.
     */
    fun nomAnalyseSurAppareil(paquet: String): String? = ANALYSE_SUR_APPAREIL[paquet]

    /**
     * Keys are matched exactly, with no prefix matching. So "com.google.android.as.oss" needs its
     * own entry.
     */
    private val ANALYSE_SUR_APPAREIL = mapOf(
        "com.google.android.gms" to "Google Play Services",
        "com.google.android.as" to "Android System Intelligence",
        "com.google.android.as.oss" to "Private Compute Services",
        "com.google.android.odad" to "Détection Google sur l'appareil",
        "com.google.android.safetycore" to "Android System SafetyCore",
        "com.google.android.apps.messaging" to "Messages Google",
    )

    /** Relève version et date de mise à jour de chaque paquet système. */
    private fun releverPaquetsSysteme(contexte: Context): Map<String, Trace> {
        val gestionnaire = contexte.packageManager
        return paquetsInstalles(gestionnaire)
            .filter { estSysteme(it.applicationInfo) }
            .associate { it.packageName to Trace(versionDe(it), it.lastUpdateTime) }
    }

    /** Vrai si le paquet est un paquet système : préinstallé ou lui-même mis à jour. */
    private fun estSysteme(infos: ApplicationInfo?): Boolean {
        // Packages without application info are left out of the fingerprint.
        infos ?: return false
        return (infos.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
            (infos.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
    }

    /** Version numérique du paquet, selon le niveau d'API. */
    private fun versionDe(infos: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On P and later this also carries the major version in the upper 32 bits. For
            // example, major 1 with code 5 gives 4294967301.
            infos.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            infos.versionCode.toLong()
        }

    @Suppress("DEPRECATION")
    private fun paquetsInstalles(gestionnaire: PackageManager): List<PackageInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gestionnaire.getInstalledPackages(PackageManager.PackageInfoFlags.of(0L))
        } else {
            gestionnaire.getInstalledPackages(0)
        }

    private fun fichier(contexte: Context): File = File(contexte.filesDir, FICHIER)

    /** Compare deux empreintes ; `precedent == null` vaut première analyse. */
    fun comparer(
        precedent: Map<String, Trace>?,
        actuel: Map<String, Trace>,
    ): Changements {
        if (precedent == null) {
            return Changements(
                premiereAnalyse = true,
                apparus = emptyList(),
                disparus = emptyList(),
                misAJour = emptyList(),
            )
        }
        // Sorted so the result is the same whatever order the maps iterate in.
        val apparus = (actuel.keys - precedent.keys).sorted()
        val disparus = (precedent.keys - actuel.keys).sorted()
        // Only the version counts. A package with a new update time but the same version is not
        // listed, even though its time is stored.
        val misAJour = actuel.keys.intersect(precedent.keys)
            .filter { actuel.getValue(it).version != precedent.getValue(it).version }
            .sorted()
        return Changements(false, apparus, disparus, misAJour)
    }

    /**
     * Relit l'empreinte mémorisée. `null` si aucune référence n'existe encore,
     * ce qui distingue le premier lancement d'une simple absence de
     * changement. Un fichier illisible est traité comme une première analyse
     * plutôt que de lever une exception.
     */
    private fun lireEmpreinte(contexte: Context): Map<String, Trace>? {
        val fichier = fichier(contexte)
        if (!fichier.exists()) return null
        return try {
            // An empty file, or one where no line parses, gives null and counts as a first
            // analysis, just like a missing file.
            fichier.readLines()
                .mapNotNull { ligne ->
                    val morceaux = ligne.split('\t')
                    // A line without exactly three tab-separated fields, or with a non-numeric
                    // number, is dropped on its own. The other lines are still kept.
                    if (morceaux.size != 3) return@mapNotNull null
                    val version = morceaux[1].toLongOrNull() ?: return@mapNotNull null
                    val miseAJour = morceaux[2].toLongOrNull() ?: return@mapNotNull null
                    morceaux[0] to Trace(version, miseAJour)
                }
                .toMap()
                .ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }

    private fun ecrireEmpreinte(contexte: Context, paquets: Map<String, Trace>) {
        try {
            // One line per package, "name\tversion\tupdateTime". This must stay in step with the
            // parsing in lireEmpreinte.
            fichier(contexte).writeText(
                paquets.entries.joinToString("\n") { (paquet, trace) ->
                    "$paquet\t${trace.version}\t${trace.miseAJour}"
                },
            )
        } catch (e: Exception) {
        }
    }
}

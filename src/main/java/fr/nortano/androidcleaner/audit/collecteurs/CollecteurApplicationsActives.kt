/*
 * Crosses installed non-system apps with usage statistics to build two disjoint groups of
 * findings. Usage access is checked first, and if it is missing the only result is a notice.
 * Otherwise every app is paired with its first install time and its usage record, defaulting to
 * all zeros when none exists. Apps with background service starts but no foreground time form one
 * group. Apps with neither form the other, newest first and capped at LIMITE_JAMAIS_OUVERTES.
 */
package fr.nortano.androidcleaner.audit.collecteurs

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.Settings

import fr.nortano.androidcleaner.audit.AccesUsage
import fr.nortano.androidcleaner.audit.Collecteur
import fr.nortano.androidcleaner.audit.Constat
import fr.nortano.androidcleaner.audit.Gravite

/**
 * Identifie les applications à examiner, en croisant la liste des applications
 * installées et les statistiques d’utilisation d’Android.
 *
 * Deux catégories :
 *  - les applications qui ont démarré des services récemment sans avoir été
 *    ouvertes au premier plan ;
 *  - les applications jamais ouvertes sur les 30 derniers jours, les plus récemment
 *    installées d’abord, dans la limite de LIMITE_JAMAIS_OUVERTES.
 *
 * Les applications système sont écartées.
 */
class CollecteurApplicationsActives : Collecteur {

    override val nom = "applications_actives"

    override fun collecter(contexte: Context): List<Constat> {
        // Without usage access the collector returns a single finding that points to the
        // usage-access settings, and it analyses nothing.
        if (!AccesUsage.accorde(contexte)) return listOf(constatIndisponible())

        val gestionnaire = contexte.packageManager
        val usages = lireUsages(contexte)
        // An app whose install date cannot be read is dropped. An app absent from the usage map
        // gets zero counters, so it can only land in the never-opened group.
        val installees = gestionnaire.getInstalledApplications(0)
            .asSequence()
            .filterNot(::estApplicationSysteme)
            .mapNotNull { application ->
                val installation = dateInstallation(gestionnaire, application.packageName)
                    ?: return@mapNotNull null
                ApplicationInstallee(
                    paquet = application.packageName,
                    libelle = application.loadLabel(gestionnaire).toString(),
                    installation = installation,
                    usage = usages[application.packageName]
                        ?: UsageApplication(application.packageName, 0L, 0L, 0)
                )
            }
            .toList()

        // Needs at least one recent service start together with exactly zero foreground time. An
        // app with any foreground time falls into neither group.
        val constatsServices = installees
            .filter { app ->
                app.usage.servicesFondRecents > 0 && app.usage.tempsAvantPlanMs == 0L
            }
            .map { app ->
                Constat(
                    controle = CONTROLE_SERVICE_SANS_USAGE,
                    gravite = Gravite.MOYEN,
                    paquet = app.paquet,
                    libelle = app.libelle,
                    detail = detailServiceSansUsage(app.usage.servicesFondRecents),
                    action = null
                )
            }

        // Requiring zero service starts keeps this group disjoint from the previous one. Sorting
        // by descending install time puts the most recently installed apps first.
        val jamaisOuvertes = installees
            .filter { it.usage.tempsAvantPlanMs == 0L && it.usage.servicesFondRecents == 0 }
            .sortedByDescending { it.installation }
        // Counts the matching apps that will not be shown. For example, 20 matches with a limit of
        // 15 gives 5, and 10 matches gives 0 thanks to coerceAtLeast.
        val nonAffichees = (jamaisOuvertes.size - LIMITE_JAMAIS_OUVERTES).coerceAtLeast(0)
        val constatsJamaisOuvertes = jamaisOuvertes
            .take(LIMITE_JAMAIS_OUVERTES)
            .mapIndexed { index, app ->
                val resume = if (index == LIMITE_JAMAIS_OUVERTES - 1 && nonAffichees > 0) {
                    " ($nonAffichees autres applications jamais ouvertes ne sont pas montrées ici.)"
                } else {
                    ""
                }
                Constat(
                    controle = CONTROLE_JAMAIS_OUVERTE,
                    gravite = Gravite.INFO,
                    paquet = app.paquet,
                    libelle = app.libelle,
                    detail = "L'application n'a pas été ouverte une seule fois sur " +
                        "les 30 derniers jours.$resume",
                    action = null
                )
            }

        // Service findings always come before never-opened findings in the result.
        return constatsServices + constatsJamaisOuvertes
    }

    private fun constatIndisponible() = Constat(
        controle = "applications_actives_indisponible",
        gravite = Gravite.MOYEN,
        paquet = null,
        libelle = "Analyse des applications actives",
        detail = "L'analyse des applications actives exige l'accès aux données d'utilisation.",
        action = Settings.ACTION_USAGE_ACCESS_SETTINGS
    )

    /**
     * Returns null when the package cannot be found by name, and the caller then skips that app.
     */
    private fun dateInstallation(gestionnaire: PackageManager, paquet: String): Long? =
        try {
            gestionnaire.getPackageInfo(paquet, 0).firstInstallTime
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    /**
     * A count of 1 gives the singular phrase, and any other count gives the plural with the
     * number.
     */
    private fun detailServiceSansUsage(nombre: Int): String {
        val precision = if (nombre == 1) "un démarrage a été relevé" else
            "$nombre démarrages ont été relevés"
        return "L'application a démarré au moins un service en arrière-plan " +
            "au cours des dernières 24 heures ($precision), alors que " +
            "l'utilisateur ne l'a pas ouverte depuis 30 jours."
    }

    private fun estApplicationSysteme(application: ApplicationInfo): Boolean {
        val indicateursSysteme = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
        return (application.flags and indicateursSysteme) != 0
    }

    /**
     * Combines the listing data with the usage record. Installation is the first install time,
     * used only for sorting.
     */
    private data class ApplicationInstallee(
        val paquet: String,
        val libelle: String,
        val installation: Long,
        val usage: UsageApplication,
    )

    private companion object {
        const val CONTROLE_JAMAIS_OUVERTE = "application_jamais_ouverte"
        const val CONTROLE_SERVICE_SANS_USAGE = "service_fond_sans_usage"
        /**
         * The maximum number of never-opened apps reported individually. Changing it also moves
         * where the summary note goes.
         */
        const val LIMITE_JAMAIS_OUVERTES = 15
    }
}

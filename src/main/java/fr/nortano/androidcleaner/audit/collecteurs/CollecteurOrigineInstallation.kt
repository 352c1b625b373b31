/*
 * Lists installed apps, skips system ones, asks the package manager which package installed each
 * remaining app, and reports every app whose installer is not the Play Store package as a
 * medium-severity finding. The installer is read with getInstallSourceInfo on API 30 and above and
 * with getInstallerPackageName below that. An installer that cannot be determined also produces a
 * finding.
 */
package fr.nortano.androidcleaner.audit.collecteurs

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import fr.nortano.androidcleaner.audit.Collecteur
import fr.nortano.androidcleaner.audit.Constat
import fr.nortano.androidcleaner.audit.Gravite
import fr.nortano.androidcleaner.audit.LibellesFrancais

/**
 * Identifie les applications non-système installées depuis une autre
 * source que le Google Play Store.
 *
 * À partir de l'API 30, l'origine est lue via
 * `PackageManager.getInstallSourceInfo` ; avant, via
 * `getInstallerPackageName`.
 */
class CollecteurOrigineInstallation : Collecteur {

    override val nom = "origine_installation"

    override fun collecter(contexte: Context): List<Constat> {
        val gestionnaire = contexte.packageManager
        return gestionnaire.getInstalledApplications(0)
            .asSequence()
            .filterNot(::estApplicationSysteme)
            .mapNotNull { appli ->
                val origine = origineInstallation(contexte, appli.packageName)
                // A null origin never equals PLAY_STORE, so apps with an unknown installer are
                // reported, and LibellesFrancais.origine receives null.
                if (origine == PLAY_STORE) return@mapNotNull null
                Constat(
                    controle = nom,
                    gravite = Gravite.MOYEN,
                    paquet = appli.packageName,
                    libelle = appli.loadLabel(gestionnaire).toString(),
                    detail = LibellesFrancais.origine(origine)
                )
            }
            .toList()
    }

    /**
     * Retourne le nom du paquet ayant installé l'application cible,
     * ou null si l'information n'est pas disponible.
     */
    private fun origineInstallation(contexte: Context, paquet: String): String? {
        // A package removed between the listing and this lookup throws NameNotFoundException,
        // which becomes null.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val infos = contexte.packageManager.getInstallSourceInfo(paquet)
                infos.installingPackageName
            } else {
                @Suppress("DEPRECATION")
                contexte.packageManager.getInstallerPackageName(paquet)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * FLAG_UPDATED_SYSTEM_APP is included, so preinstalled apps that have been updated are skipped
     * as well.
     */
    private fun estApplicationSysteme(appli: ApplicationInfo) =
        (appli.flags and (ApplicationInfo.FLAG_SYSTEM or
            ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0

    private companion object {
        const val PLAY_STORE = "com.android.vending"
    }
}

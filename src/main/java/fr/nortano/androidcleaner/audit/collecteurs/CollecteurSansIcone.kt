/*
 * Reports every installed non-system app that has no launch intent as a medium-severity finding
 * with a fixed explanation. The package manager is queried once per app, and the output follows
 * the order of getInstalledApplications.
 */
package fr.nortano.androidcleaner.audit.collecteurs

import android.content.Context
import android.content.pm.ApplicationInfo
import fr.nortano.androidcleaner.audit.Collecteur
import fr.nortano.androidcleaner.audit.Constat
import fr.nortano.androidcleaner.audit.Gravite

/**
 * Applications non-système n'exposant aucune activité de lancement,
 * donc sans icône dans le tiroir d'applications.
 *
 * Signal faible pris isolément : il est remonté avec une gravité
 * "moyenne".
 */
class CollecteurSansIcone : Collecteur {

    override val nom = "sans_icone"

    override fun collecter(contexte: Context): List<Constat> {
        val gestionnaire = contexte.packageManager
        return gestionnaire.getInstalledApplications(0)
            .asSequence()
            .filterNot(::estApplicationSysteme)
            .filter { gestionnaire.getLaunchIntentForPackage(it.packageName) == null }
            .map { appli ->
                Constat(
                    controle = nom,
                    gravite = Gravite.MOYEN,
                    paquet = appli.packageName,
                    libelle = appli.loadLabel(gestionnaire).toString(),
                    detail = "Aucune icône de lancement : signal faible pris isolément " +
                        "(service, greffon ou clavier légitime possible)."
                )
            }
            .toList()
    }

    /**
     * Apps carrying either flag are excluded, including preinstalled apps that have been updated.
     */
    private fun estApplicationSysteme(appli: ApplicationInfo) =
        (appli.flags and (ApplicationInfo.FLAG_SYSTEM or
            ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
}

/*
 * Lists the enabled accessibility services of every feedback type and turns each one into a single
 * finding. The owning app's flags decide the grade: a service from a non-system app is rated high
 * and points to the accessibility settings, while a system one stays informational with no action.
 */
package fr.nortano.androidcleaner.audit.collecteurs

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.pm.ApplicationInfo
import android.provider.Settings
import android.view.accessibility.AccessibilityManager

import fr.nortano.androidcleaner.audit.Collecteur
import fr.nortano.androidcleaner.audit.Constat
import fr.nortano.androidcleaner.audit.Gravite

/**
 * Liste les services d’accessibilité activés. Tout service non système parmi les
 * services actifs mérite un avertissement.
 */
class CollecteurAccessibilite : Collecteur {

    override val nom = "accessibilite"

    override fun collecter(contexte: Context): List<Constat> {
        val gestionnaire = contexte.packageManager
        val accessibilite = contexte.getSystemService(AccessibilityManager::class.java)
        // FEEDBACK_ALL_MASK asks for services of every feedback type, so no enabled service is
        // left out because of how it gives feedback.
        val services = accessibilite.getEnabledAccessibilityServiceList(
            AccessibilityServiceInfo.FEEDBACK_ALL_MASK
        )
        return services.map { service ->
            val info = service.resolveInfo.serviceInfo
            val systeme = estApplicationSysteme(info.applicationInfo)
            Constat(
                controle = nom,
                // Un service d’accessibilité non système est signalé comme élevé :
                // l’utilisateur doit le reconnaître.
                gravite = if (systeme) Gravite.INFO else Gravite.ELEVE,
                paquet = info.packageName,
                libelle = service.resolveInfo.loadLabel(gestionnaire).toString(),
                detail = "Service d’accessibilité actif : ${info.name}.",
                action = if (systeme) null
                else Settings.ACTION_ACCESSIBILITY_SETTINGS
            )
        }
    }

    /**
     * An app counts as system when it has FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP, so a
     * preinstalled app that has since been updated is still treated as system.
     */
    private fun estApplicationSysteme(application: ApplicationInfo): Boolean {
        val indicateursSysteme =
            ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
        return (application.flags and indicateursSysteme) != 0
    }
}

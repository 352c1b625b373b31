/*
 * Reads two global settings through the content resolver and turns each one that equals 1 into a
 * medium-severity finding whose action opens the developer options screen. A setting that is
 * absent reads as 0, so it produces no finding.
 */
package fr.nortano.androidcleaner.audit.collecteurs

import android.content.Context
import android.provider.Settings
import fr.nortano.androidcleaner.audit.Collecteur
import fr.nortano.androidcleaner.audit.Constat
import fr.nortano.androidcleaner.audit.Gravite

/**
 * Détecte l'activation du débogage USB et des options développeur,
 * et renvoie vers l'écran des options pour les développeurs.
 */
class CollecteurDebogage : Collecteur {

    override val nom = "debogage"

    override fun collecter(contexte: Context): List<Constat> {
        val resolveur = contexte.contentResolver
        val constats = mutableListOf<Constat>()

        // The two settings are checked independently, so the result holds zero, one or two
        // findings. When there are two, the USB debugging one comes first and both point to the
        // same settings screen.
        if (Settings.Global.getInt(resolveur, Settings.Global.ADB_ENABLED, 0) == 1) {
            constats.add(
                Constat(
                    controle = "debogage_usb",
                    gravite = Gravite.MOYEN,
                    libelle = "Débogage USB",
                    detail = "Le débogage USB (ADB) est activé.",
                    action = Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS
                )
            )
        }

        if (Settings.Global.getInt(
                resolveur, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0
            ) == 1
        ) {
            constats.add(
                Constat(
                    controle = "options_developpeur",
                    gravite = Gravite.MOYEN,
                    libelle = "Options pour les développeurs",
                    detail = "Les options pour les développeurs sont activées.",
                    action = Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS
                )
            )
        }

        return constats
    }
}

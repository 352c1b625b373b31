package fr.nortano.androidcleaner.audit.collecteurs

import android.content.Context
import android.content.pm.PackageManager

import fr.nortano.androidcleaner.audit.Collecteur
import fr.nortano.androidcleaner.audit.Constat
import fr.nortano.androidcleaner.audit.Gravite
import fr.nortano.androidcleaner.audit.SuiviSysteme

/**
 * Raconte ce qui a changé dans les composants système depuis la dernière analyse :
 * les composants apparus, les composants d'analyse sur l'appareil dont la version a
 * changé, et les composants disparus.
 *
 * On ne sait pas dire à quoi sert un composant : Android ne laisse aucune
 * application lire le contenu d'une autre.
 */
class CollecteurChangementsSysteme : Collecteur {

    override val nom = "changements_systeme"

    override fun collecter(contexte: Context): List<Constat> {
        val changements = SuiviSysteme.comparerEtEnregistrer(contexte)

        if (changements.premiereAnalyse) {
            // La toute première récolte : il n'y a rien à comparer. On le dit et on
            // repart d'ici — sans quoi TOUS les composants seraient « venus ».
            return listOf(
                Constat(
                    controle = "empreinte_enregistree",
                    gravite = Gravite.INFO,
                    paquet = null,
                    libelle = "Première analyse",
                    detail = "L'état des composants système vient d'être enregistré " +
                        "sur ce téléphone. À partir de la prochaine analyse, tout " +
                        "composant qui apparaît ou change de version sera signalé ici.",
                    action = null
                )
            )
        }

        val constats = mutableListOf<Constat>()

        // An appeared component is ELEVE. Its title is the on-device analysis name if known, else
        // its installed label, else the package name.
        changements.apparus.forEach { paquet ->
            // Un composant absent lors de la dernière analyse est signalé comme élevé.
            constats += Constat(
                controle = "composant_systeme_apparu",
                gravite = Gravite.ELEVE,
                paquet = paquet,
                libelle = SuiviSysteme.nomAnalyseSurAppareil(paquet) ?: libelle(contexte, paquet),
                detail = "Ce composant système n'existait pas sur le téléphone lors de " +
                    "la dernière analyse. Il a été ajouté par une mise à jour, sans " +
                    "passer par une installation de votre part. Savoir qu'il est " +
                    "arrivé ne dit pas ce qu'il fait : aucune application ne peut " +
                    "lire le contenu d'une autre.",
                action = null
            )
        }

        // Seules les mises à jour des composants d'analyse sur l'appareil sont signalées.
        changements.misAJour.mapNotNull { paquet ->
            SuiviSysteme.nomAnalyseSurAppareil(paquet)?.let { paquet to it }
        }.forEach { (paquet, nomAnalyse) ->
            constats += Constat(
                controle = "analyse_appareil_mise_a_jour",
                gravite = Gravite.INFO,
                paquet = paquet,
                libelle = nomAnalyse,
                detail = "Ce composant analyse des contenus directement sur le " +
                    "téléphone. Sa version a changé depuis la dernière analyse. Le " +
                    "contenu d'une mise à jour n'est pas lisible de l'extérieur — " +
                    "seule sa survenue l'est.",
                action = null
            )
        }

        // A disappeared component can no longer be looked up in the package manager. Its title
        // therefore falls back to the package name rather than going through libelle.
        changements.disparus.forEach { paquet ->
            constats += Constat(
                controle = "composant_systeme_disparu",
                gravite = Gravite.INFO,
                paquet = paquet,
                libelle = SuiviSysteme.nomAnalyseSurAppareil(paquet) ?: paquet,
                detail = "Ce composant système était présent lors de la dernière " +
                    "analyse et ne l'est plus.",
                action = null
            )
        }

        // This finding is emitted only when none of the three loops produced anything. The
        // collector therefore always returns at least one finding. Version changes of components
        // without an analysis name add nothing above, so they also end up here.
        if (constats.isEmpty()) {
            constats += Constat(
                controle = "systeme_inchange",
                gravite = Gravite.INFO,
                paquet = null,
                libelle = "Composants système",
                detail = "Aucun composant système n'est apparu ni n'a changé de " +
                    "version depuis la dernière analyse.",
                action = null
            )
        }

        return constats
    }

    /**
     * Falls back to the raw package name when the package is not found, so a title is always
     * available.
     */
    private fun libelle(contexte: Context, paquet: String): String =
        try {
            contexte.packageManager.getApplicationInfo(paquet, 0)
                .loadLabel(contexte.packageManager).toString()
        } catch (_: PackageManager.NameNotFoundException) {
            paquet
        }
}

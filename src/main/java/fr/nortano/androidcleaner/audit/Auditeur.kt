package fr.nortano.androidcleaner.audit

import android.content.Context
import android.os.Build
import fr.nortano.androidcleaner.audit.collecteurs.CollecteurAccessibilite
import fr.nortano.androidcleaner.audit.collecteurs.CollecteurApplicationsActives
import fr.nortano.androidcleaner.audit.collecteurs.CollecteurChangementsSysteme
import fr.nortano.androidcleaner.audit.collecteurs.CollecteurDebogage
import fr.nortano.androidcleaner.audit.collecteurs.CollecteurFlux
import fr.nortano.androidcleaner.audit.collecteurs.CollecteurOrigineInstallation
import fr.nortano.androidcleaner.audit.collecteurs.CollecteurSansIcone
import fr.nortano.androidcleaner.audit.collecteurs.CollecteurVpn
import java.io.File
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * Chef d'orchestre du module d'audit. Lance chaque [Collecteur] puis consolide les constats en un [Rapport].
 *
 * ## Pourquoi une interface [Collecteur] ?
 * Chaque signal de surveillance (origine d'installation, service d'accessibilité, VPN…) est
 * isolé dans son **propre** collecteur. Ainsi, vérifier qu'on n'oublie aucun point de contrôle se fait
 * en *listant* simplement les collecteurs ici.
 *
 * Pour ajouter un nouveau contrôle, on crée un nouveau collecteur et on l'ajoute à la liste
 * `collecteurs` par défaut.
 */
class Auditeur(
    private val collecteurs: List<Collecteur> = listOf(
        CollecteurOrigineInstallation(),
        CollecteurSansIcone(),
        CollecteurAccessibilite(),
        CollecteurDebogage(),
        CollecteurFlux(),
        CollecteurVpn(),
        CollecteurApplicationsActives(),
        CollecteurChangementsSysteme(),
    ),
) {
    /** Lance chaque collecteur, agrège les constats et produit le rapport d'audit. */
    fun auditer(contexte: Context): Rapport {
        // Findings keep the order of the collector list, then each collector's own order.
        val constats = collecteurs.flatMap { it.collecter(contexte) }
        return Rapport(
            genereLe = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            appareil = collecterInfosAppareil(),
            verdict = calculerVerdict(constats),
            constats = constats,
        )
    }

    /**
     * Intègre le **contrôle d'intégrité de base** : informations matérielles + indices de « root ».
     * Les indices sont vérifiés **localement** (fichiers `su` connus et
     * tags `test-keys`), sans aucune vérification en ligne.
     */
    private fun collecterInfosAppareil(): InfosAppareil {
        val rootSusbin = File("/system/bin/su").exists()
        val rootXbin = File("/system/xbin/su").exists()
        // Build.TAGS can be null; comparing to true makes a missing value count as no hint. Any
        // one of the three hints sets indicesRoot.
        val testKeys = Build.TAGS?.contains("test-keys") == true
        return InfosAppareil(
            modele = Build.MODEL,
            android = Build.VERSION.RELEASE,
            patchSecurite = Build.VERSION.SECURITY_PATCH,
            root = rootSusbin || rootXbin || testKeys,
        )
    }

    /**
     * Kept in the companion so a verdict can be computed from a plain list, without a Context or
     * any collector.
     */
    companion object {
        /**
         * Synthèse déterministe des constats en un verdict : un seul constat critique rend l'appareil
         * suspect ; un constat élevé ou au moins cinq constats moyens demandent une vérification.
         */
        fun calculerVerdict(constats: List<Constat>): Verdict = when {
            // Checks run from most to least severe, so one CRITIQUE finding gives SUSPECT whatever
            // else is present; reordering these branches changes verdicts.
            constats.any { it.gravite == Gravite.CRITIQUE } -> Verdict.SUSPECT
            constats.any { it.gravite == Gravite.ELEVE } -> Verdict.A_VERIFIER
            // Example: four MOYEN findings and nothing higher give PROPRE; a fifth gives
            // A_VERIFIER.
            constats.count { it.gravite == Gravite.MOYEN } >= 5 -> Verdict.A_VERIFIER
            else -> Verdict.PROPRE
        }
    }
}

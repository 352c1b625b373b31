/*
 * Runs the Audit tab end to end on a Robolectric phone. The @Before step plants two apps, a
 * dangerous permission, USB debugging and an accessibility service, and installs the network
 * statistics double so the audit can read traffic. Tests press the launch button and wait for
 * either a report or an error. They then scroll to findings and click them to check the permission
 * sheet or the settings intent each one opens. The shared state of OmbreNetworkStatsManager is
 * cleared first, because every test can set it.
 */
package fr.nortano.androidcleaner

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PermissionInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import fr.nortano.androidcleaner.audit.OmbreNetworkStats
import fr.nortano.androidcleaner.audit.OmbreNetworkStatsManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityManager
import org.robolectric.util.ReflectionHelpers

/** L'onglet Audit, lancé depuis MainActivity comme le ferait l'utilisateur. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OmbreNetworkStatsManager::class, OmbreNetworkStats::class])
class EcranAuditTest {
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    /**
     * Read through getters, so each access sees the activity the rule currently holds.
     */
    private val activite get() = regle.activity
    private val gestionnaire get() = activite.packageManager

    @Before
    fun telephone() {
        // Clears buckets and any failure left by an earlier test before the service is installed.
        OmbreNetworkStatsManager.reinitialiser()
        OmbreNetworkStatsManager.installer(activite)
        // Traffic buckets use uid 10_050 to point at this app, which has no installer and no
        // launcher activity.
        installer("com.exemple.cache", "Cache", 10_050, installateur = null, lanceur = false)
        installer("com.exemple.store", "Boutique", 10_051, installateur = "com.android.vending", lanceur = true)
        shadowOf(gestionnaire).addPermissionInfo(PermissionInfo().apply {
            name = "android.permission.CAMERA"
            nonLocalizedLabel = "prendre des photos"
            nonLocalizedDescription = "Permet de prendre des photos."
            protectionLevel = PermissionInfo.PROTECTION_DANGEROUS
        })
        // Turns on USB debugging so the audit reports the Débogage USB finding that is clicked
        // later.
        Settings.Global.putInt(activite.contentResolver, Settings.Global.ADB_ENABLED, 1)
        val service = AccessibilityServiceInfo()
        // The service's label and owning package come from the ResolveInfo placed in its private
        // field. The package ties the Écoute finding to com.exemple.cache.
        ReflectionHelpers.setField(service, "mResolveInfo", ResolveInfo().apply {
            nonLocalizedLabel = "Écoute"
            serviceInfo = ServiceInfo().apply {
                packageName = "com.exemple.cache"
                name = "com.exemple.cache.Ecoute"
                applicationInfo = ApplicationInfo()
            }
        })
        Shadow.extract<ShadowAccessibilityManager>(activite.getSystemService(AccessibilityManager::class.java))
            .setEnabledAccessibilityServiceList(listOf(service))
    }

    /**
     * Installs a package that requests CAMERA and a custom permission, both granted.
     * setPackagesForUid lets a uid found in network statistics resolve to this package.
     */
    private fun installer(paquet: String, libelle: String, uidApp: Int, installateur: String?, lanceur: Boolean) {
        val ombre = shadowOf(gestionnaire)
        ombre.installPackage(PackageInfo().apply {
            packageName = paquet
            firstInstallTime = 1L
            requestedPermissions = arrayOf("android.permission.CAMERA", "fr.exemple.INTERNE")
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED)
            applicationInfo = ApplicationInfo().apply {
                packageName = paquet
                nonLocalizedLabel = libelle
                uid = uidApp
            }
        })
        ombre.setPackagesForUid(uidApp, paquet)
        // Only packages given an installer get install source info; the other keeps none.
        if (installateur != null) ombre.setInstallSourceInfo(paquet, installateur, installateur)
        if (lanceur) {
            val activiteLanceur = ComponentName(paquet, "$paquet.Principale")
            ombre.addActivityIfNotPresent(activiteLanceur)
            // A MAIN plus LAUNCHER filter makes the package appear launchable.
            ombre.addIntentFilterForActivity(activiteLanceur, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    private fun lancerAudit() {
        regle.onNodeWithText("Lancer l'audit").performClick()
        // Waits up to 10 seconds for either the report date line or the failure text, so the same
        // helper also serves the failure test.
        regle.waitUntil(10_000) {
            listOf("Rapport généré le", "pas pu aboutir").any {
                regle.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    private fun defilerVers(texte: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Same scroll-then-find pattern, but it returns the node so callers can assert on it or
        // click it.
        regle.onNode(hasScrollAction()).performScrollToNode(hasText(texte, substring = substring))
        return regle.onNodeWithText(texte, substring = substring)
    }

    @Test
    fun auditVerdictConstatsFicheEtPagesSysteme() {
        lancerAudit()
        regle.onNodeWithText("À VÉRIFIER").assertExists()
        regle.onNodeWithText("point(s) méritent votre attention", substring = true).assertExists()
        // Each severity heading must be reachable by scrolling.
        for (titre in listOf("Élevé", "Moyen", "Information")) defilerVers(titre).assertExists()
        defilerVers("contactez d’abord le 3919", substring = true).assertExists()

        // Un constat rattaché à un paquet ouvre la fiche de ses autorisations.
        defilerVers("Écoute").performClick()
        // The sheet is composed after the click, so its own text is awaited before scrolling.
        regle.waitUntil(5_000) { regle.onAllNodesWithText("n'est pas ce qu'elle fait", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // onLast targets the most recently added scrollable node, which is the sheet's list rather
        // than the main report.
        regle.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText("prendre des photos"))
        // A granted dangerous permission is labelled accordée · sensible, with its description
        // below.
        regle.onNodeWithText("accordée · sensible").assertExists()
        regle.onNodeWithText("Permet de prendre des photos.").assertExists()
        regle.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText("Fermer"))
        regle.onNodeWithText("Fermer").performClick()
        // Closing the sheet removes its permission rows from the tree.
        regle.onNodeWithText("prendre des photos").assertDoesNotExist()

        // Un constat sans paquet ouvre son réglage.
        defilerVers("Débogage USB").performClick()
        // checkActivities is not yet enabled, so Robolectric records the started intent without
        // resolving it.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activite).nextStartedActivity.action)

        // Les deux pages système ; la première se rabat sur la confidentialité.
        shadowOf(activite.application).checkActivities(true)
        shadowOf(gestionnaire).addResolveInfoForIntent(Intent(Settings.ACTION_PRIVACY_SETTINGS), ResolveInfo())
        shadowOf(gestionnaire).addResolveInfoForIntent(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), ResolveInfo())
        // Only the privacy and usage-access intents resolve, so the first page can end only on the
        // privacy settings.
        defilerVers("Journal des accès").performClick()
        assertEquals(Settings.ACTION_PRIVACY_SETTINGS, shadowOf(activite).nextStartedActivity.action)
        regle.onNodeWithText("Autorisation d'usage").performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activite).nextStartedActivity.action)
    }

    @Test
    fun fluxSortantEmetteursEtJaugesDeTrafic() {
        val maintenant = System.currentTimeMillis()
        // One Wi-Fi bucket for uid 10_050: 8 MiB sent and 1 MiB received, starting two hours ago
        // and lasting an hour. It falls inside both the 30-day and the 7-day windows.
        OmbreNetworkStatsManager.tranches[ConnectivityManager.TYPE_WIFI] = listOf(
            OmbreNetworkStatsManager.tranche(10_050, emis = 8L shl 20, recu = 1L shl 20, debut = maintenant - 7_200_000L),
        )
        lancerAudit()
        defilerVers("8 Mio émis contre 1 Mio reçus sur 30 jours : l'application envoie plus qu'elle ne reçoit.").assertExists()
        defilerVers("Ce qui sort le plus de ce téléphone (7 jours)").assertExists()
        regle.onAllNodesWithText("8 Mio")[0].assertExists()
        // The uid resolves to the Cache label through setPackagesForUid.
        regle.onNodeWithText(" · Cache", substring = true).assertExists()

        // Les jauges Envoyé et Sortant de la fiche viennent des fonctions d'aide que lance le bouton.
        val resume = runBlocking {
            val rapport = lancerAudit(fr.nortano.androidcleaner.audit.Auditeur(), activite)
            calculerSynthese(activite, rapport, lireToutLeTrafic(activite), lireUsagesApplications(activite))
        }.getValue("com.exemple.cache")
        // 8 MiB sent out of 9 MiB in all is 88.9 %, reported as 88.
        assertEquals(8L shl 20, resume.octetsEmis)
        assertEquals(88, resume.partSortante)
    }

    @Test
    fun uneEtapeQuiEchoueAfficheSonErreurEtRendLeBouton() {
        // From now on, every network statistics query throws this exception.
        OmbreNetworkStatsManager.echec = IllegalStateException("statistiques illisibles")
        lancerAudit()
        // The step error carries the exception message, the button is enabled again, and no
        // verdict is shown.
        regle.onNodeWithText("n’a pas pu aboutir : statistiques illisibles", substring = true).assertExists()
        regle.onNodeWithText("Lancer l'audit").assertIsEnabled()
        regle.onNodeWithText("À VÉRIFIER").assertDoesNotExist()
    }
}

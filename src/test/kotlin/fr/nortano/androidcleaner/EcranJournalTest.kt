/*
 * Tests the Journal tab on a tablet-sized configuration against the process-wide EtatJournalVpn
 * object. Tests feed it lines or state changes and wait for the screen to reflect them. The
 * Activer and Désactiver buttons are checked through the intents they send to ServiceJournal. The
 * journal and capture state outlive each test, so @Before empties the journal and marks capture
 * inactive before opening the tab.
 */
package fr.nortano.androidcleaner

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import fr.nortano.androidcleaner.journal.EtatJournalVpn
import fr.nortano.androidcleaner.journal.LigneJournal
import fr.nortano.androidcleaner.journal.ServiceJournal
import fr.nortano.androidcleaner.journal.Sens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** L'onglet Journal, ouvert depuis MainActivity, sur une tablette. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h1000dp")
class EcranJournalTest {
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    /**
     * Shadow application whose nextStartedService queue records the intents sent to
     * ServiceJournal.
     */
    private val application get() = shadowOf(regle.activity.application)

    @Before
    fun ouvrir() {
        EtatJournalVpn.journal.vider()
        EtatJournalVpn.marquer(false)
        regle.onNodeWithText("Journal").performClick()
    }

    private fun attendre(texte: String, substring: Boolean = false) =
        regle.waitUntil(5_000) { regle.onAllNodesWithText(texte, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    private fun ligne(destination: String, application: String, taille: Int) =
        LigneJournal(0, Sens.SORTANT, "TCP", "10.0.0.2:40000", destination, taille, "SYN", application)

    @Test
    fun activerAvecOuSansConsentement() {
        // A null prepare result means consent is already given, so Activer starts the service
        // directly with ACTION_DEMARRER.
        ShadowVpnService.setPrepareResult(null)
        regle.onNodeWithText("Activer").performClick()
        val demarrage = application.nextStartedService
        assertEquals(ServiceJournal.ACTION_DEMARRER, demarrage.action)
        assertEquals(ServiceJournal::class.java.name, demarrage.component!!.className)

        val consentement = Intent("android.net.vpn.CONSENTEMENT")
        // A non-null prepare result is the intent the screen must launch for result before
        // starting any service.
        ShadowVpnService.setPrepareResult(consentement)
        regle.onNodeWithText("Activer").performClick()
        val demande = shadowOf(regle.activity).nextStartedActivityForResult
        assertEquals(consentement, demande.intent)
        shadowOf(regle.activity).receiveResult(demande.intent, Activity.RESULT_CANCELED, null)
        // A cancelled consent starts nothing.
        assertNull(application.nextStartedService)
        regle.onNodeWithText("Activer").performClick()
        // A second attempt approved with RESULT_OK starts the service.
        shadowOf(regle.activity).receiveResult(shadowOf(regle.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(ServiceJournal.ACTION_DEMARRER, application.nextStartedService.action)
    }

    @Test
    fun lignesFiltreEtVider() {
        regle.onNodeWithText("Aucun paquet. Activez la capture pour commencer.").assertExists()
        EtatJournalVpn.journal.ajouter(ligne("203.0.113.14:443", "Navigateur", 60))
        EtatJournalVpn.journal.ajouter(ligne("198.51.100.7:53", "Messagerie", 40))
        attendre("Messagerie", substring = true)
        regle.onNodeWithText("Navigateur", substring = true).assertExists()
        regle.onNodeWithText("2 paquets").assertExists()

        // Filtering ignores case: lower-case messagerie keeps the Messagerie line.
        regle.onNode(hasSetTextAction()).performTextInput("messagerie")
        attendre("Messagerie", substring = true)
        regle.onNodeWithText("Navigateur", substring = true).assertDoesNotExist()
        // performTextInput appends, so the field now holds messageriezzz and no line matches.
        regle.onNode(hasSetTextAction()).performTextInput("zzz")
        attendre("Aucune ligne ne correspond au filtre.")

        regle.onNodeWithText("Vider").performClick()
        attendre("Aucun paquet. Activez la capture pour commencer.")
        // After Vider, the text 0 paquets appears in two places.
        regle.onAllNodesWithText("0 paquets").assertCountEquals(2)
    }

    @Test
    fun etatDeLaCaptureEtErreurs() {
        EtatJournalVpn.decrireDns("Résolveurs de test.")
        // Marking capture active shows the DNS description set just before, plus a waiting line
        // while no packet exists.
        EtatJournalVpn.marquer(true)
        attendre("Active — VPN local établi")
        regle.onNodeWithText("Résolveurs de test.").assertExists()
        regle.onNodeWithText("En attente du premier paquet…").assertExists()
        regle.onNodeWithText("Désactiver").performClick()
        assertEquals(ServiceJournal.ACTION_ARRETER, application.nextStartedService.action)
        // Marking capture inactive with a message shows that message and hides the DNS
        // description.
        EtatJournalVpn.marquer(false, "Consentement VPN absent ou retiré.")
        attendre("Inactive")
        regle.onNodeWithText("Consentement VPN absent ou retiré.").assertExists()
        regle.onNodeWithText("Résolveurs de test.").assertDoesNotExist()
    }
}

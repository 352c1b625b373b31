/*
 * Drives the journal VPN service under Robolectric through its start and stop intents and reads
 * the outcome from the global EtatJournalVpn state. OmbreVpnBuilder stands in for the VPN builder
 * so establishment can succeed, throw, or return null as each test chooses. A separate test calls
 * the static decrireDns directly to check how the resolver description depends on link properties
 * and the resolver list.
 */
package fr.nortano.androidcleaner.journal

import android.content.Intent
import android.net.LinkProperties
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OmbreVpnBuilder::class])
class ServiceJournalTest {
    /**
     * One service instance per test, created once; commands are delivered by calling
     * onStartCommand directly.
     */
    private val service = Robolectric.buildService(ServiceJournal::class.java).create().get()

    /**
     * The builder switches and the journal state are global, so both are reset before every test
     * to keep results from leaking between tests.
     */
    @Before
    fun remiseAZero() {
        OmbreVpnBuilder.reinitialiser()
        EtatJournalVpn.marquer(false)
    }

    private fun commande(action: String) = service.onStartCommand(Intent(action), 0, 1)

    @Test
    fun demarrerPuisArreter() {
        // A successful start sets active with no error. The DNS text reports no readable resolver
        // because no link properties are available to the service in this environment.
        commande(ServiceJournal.ACTION_DEMARRER)
        assertTrue(EtatJournalVpn.actif.value)
        assertEquals(null, EtatJournalVpn.erreur.value)
        assertTrue(EtatJournalVpn.dns.value!!.startsWith("Aucun résolveur DNS lisible"))
        commande(ServiceJournal.ACTION_ARRETER)
        assertFalse(EtatJournalVpn.actif.value)
    }

    @Test
    fun etablissementRefuse() {
        // The builder's exception message is appended to the error text and the service stays
        // inactive.
        OmbreVpnBuilder.echec = IllegalStateException("refus")
        commande(ServiceJournal.ACTION_DEMARRER)
        assertFalse(EtatJournalVpn.actif.value)
        assertEquals("Le tunnel n'a pas pu être établi : refus", EtatJournalVpn.erreur.value)
        OmbreVpnBuilder.reinitialiser()
        // A null result from establish is reported as missing or withdrawn consent.
        OmbreVpnBuilder.sansConsentement = true
        commande(ServiceJournal.ACTION_DEMARRER)
        assertEquals("Consentement VPN absent ou retiré.", EtatJournalVpn.erreur.value)
    }

    @Test
    fun descriptionDesDns() {
        val resolveurs = listOf(InetAddress.getByName("192.0.2.1"))
        // Null link properties always give the no-resolver text.
        assertTrue(ServiceJournal.decrireDns(null, emptyList()).startsWith("Aucun résolveur DNS lisible"))
        assertEquals("Résolveurs DNS du réseau déclarés sur le tunnel : 192.0.2.1. Les noms de domaine s'apprennent des réponses relayées.",
            ServiceJournal.decrireDns(LinkProperties(), resolveurs))
        // Private DNS with a server name is named in the description when resolvers exist. With an
        // empty resolver list the no-resolver text wins even when private DNS is active.
        val prive = LinkProperties().apply { setUsePrivateDns(true); setPrivateDnsServerName("dns.exemple") }
        assertTrue(ServiceJournal.decrireDns(prive, resolveurs).startsWith("DNS privé actif (dns.exemple)"))
        assertTrue(ServiceJournal.decrireDns(prive, emptyList()).startsWith("Aucun résolveur"))
    }
}

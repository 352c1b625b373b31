/*
 * Unit tests of the audit's decision rules, each fed hand-built inputs: verdict thresholds,
 * network flow rules, VPN findings, snapshot comparison, gauges, French labels and the JSON
 * report. The last class runs on Robolectric and installs packages through the shadow package
 * manager. It exercises the system-change collector across successive runs, the active-apps
 * collector with and without usage access, and per-app summaries.
 */
package fr.nortano.androidcleaner.audit

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PermissionInfo
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import fr.nortano.androidcleaner.audit.collecteurs.CollecteurApplicationsActives
import fr.nortano.androidcleaner.audit.collecteurs.CollecteurChangementsSysteme
import fr.nortano.androidcleaner.audit.collecteurs.CollecteurFlux
import fr.nortano.androidcleaner.audit.collecteurs.CollecteurVpn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A minimal finding whose only meaningful input is its severity.
 */
private fun constat(gravite: Gravite) = Constat(controle = "c", gravite = gravite, libelle = null, detail = "d")

class AuditeurTest {
    @Test
    fun verdictSelonLesSeuils() {
        // One CRITIQUE is enough for SUSPECT, whatever else is present.
        assertEquals(Verdict.SUSPECT, Auditeur.calculerVerdict(listOf(constat(Gravite.INFO), constat(Gravite.CRITIQUE))))
        assertEquals(Verdict.A_VERIFIER, Auditeur.calculerVerdict(listOf(constat(Gravite.ELEVE))))
        // Four MOYEN plus an INFO stay PROPRE, while five MOYEN reach A_VERIFIER, so the number of
        // moderate findings decides.
        assertEquals(Verdict.PROPRE, Auditeur.calculerVerdict(List(4) { constat(Gravite.MOYEN) } + constat(Gravite.INFO)))
        assertEquals(Verdict.A_VERIFIER, Auditeur.calculerVerdict(List(5) { constat(Gravite.MOYEN) }))
    }
}

class CollecteurFluxTest {
    private val mio = 1L shl 20
    /**
     * FluxUid takes received bytes before sent bytes, so the helper passes its arguments in that
     * order.
     */
    private fun flux(tx: Long, rx: Long, arrierePlan: Long = 0) = CollecteurFlux.FluxUid(10_000, rx, tx, arrierePlan)

    @Test
    fun premiereRegleAtteinteEtPlancher() {
        // Sous 512 Kio émis, rien, quel que soit le rapport.
        assertNull(CollecteurFlux.evaluer(flux(tx = 500L * 1024, rx = 0, arrierePlan = 500L * 1024), false))
        // En arrière-plan sans ouverture : la première règle l'emporte sur le rapport sortant.
        assertEquals("flux_arriere_plan" to Gravite.ELEVE, CollecteurFlux.evaluer(flux(6 * mio, mio, 6 * mio), false))
        // Same flow with the second argument true: the background rule no longer applies, and the
        // 6-to-1 outgoing ratio gives flux_ratio_sortant.
        assertEquals("flux_ratio_sortant" to Gravite.ELEVE, CollecteurFlux.evaluer(flux(6 * mio, mio, 6 * mio), true))
        // 6 MiB sent against 8 MiB received gives the moderate flux_ratio_eleve.
        assertEquals("flux_ratio_eleve" to Gravite.MOYEN, CollecteurFlux.evaluer(flux(6 * mio, 8 * mio), true))
        // 1 MiB sent with nothing received yields no finding.
        assertNull(CollecteurFlux.evaluer(flux(mio, 0), true))
    }
}

class CollecteurVpnTest {
    private val nous = "fr.nortano.androidcleaner"
    private val fournisseurs = listOf(CollecteurVpn.Fournisseur(nous, "nous"), CollecteurVpn.Fournisseur("com.vpn", "Tunnel"))

    @Test
    fun notreCaptureEstReconnueCommeLeVpnAnonyme() {
        // Our own package is among the providers with capture on, and one VPN without a package is
        // active.
        val constats = CollecteurVpn.evaluer(fournisseurs, nous, true, listOf(CollecteurVpn.VpnActif(null)))
        assertEquals(listOf(Gravite.INFO, Gravite.MOYEN), constats.map { it.gravite })
        // The INFO finding recognises our capture and has no settings action; the MOYEN one points
        // to the VPN settings.
        assertTrue(constats[0].detail.contains("Android le confirme"))
        assertNull(constats[0].action)
        assertEquals(Settings.ACTION_VPN_SETTINGS, constats[1].action)
    }

    @Test
    fun vpnActifsNommesEtAnonymes() {
        // A named active VPN from another provider, with our capture off, is rated ELEVE for that
        // package.
        val nomme = CollecteurVpn.evaluer(fournisseurs, nous, false, listOf(CollecteurVpn.VpnActif("com.vpn")))
        assertEquals(Gravite.ELEVE, nomme.single { it.paquet == "com.vpn" }.gravite)
        // Two unnamed VPNs with our capture on: the last finding counts both and stays ELEVE.
        val anonymes = CollecteurVpn.evaluer(fournisseurs, nous, true, List(2) { CollecteurVpn.VpnActif(null) })
        assertEquals("2 VPN actifs non identifiés", anonymes.last().libelle)
        assertEquals(Gravite.ELEVE, anonymes.last().gravite)
    }
}

class SuiviSystemeTest {
    private val t = SuiviSysteme.Trace(1, 10)

    @Test
    fun comparaisonDesEmpreintes() {
        // With no previous snapshot, the result is a first analysis.
        assertTrue(SuiviSysteme.comparer(null, mapOf("a" to t)).premiereAnalyse)
        val changements = SuiviSysteme.comparer(
            mapOf("b" to t, "a" to t, "m" to t, "h" to t),
            mapOf("z" to t, "y" to t, "m" to SuiviSysteme.Trace(2, 10), "h" to SuiviSysteme.Trace(1, 99)),
        )
        // Traced: y and z are new and a and b are gone, both lists sorted. m differs in the first
        // Trace value and is listed as changed, while h differs only in the second value and is
        // not listed.
        assertEquals(SuiviSysteme.Changements(false, listOf("y", "z"), listOf("a", "b"), listOf("m")), changements)
    }
}

class JaugesEtLibellesTest {
    private fun autorisation(nom: String, accordee: Boolean) = Autorisations.Autorisation(nom, nom, null, accordee, true)

    @Test
    fun noteSurDixEtCapacites() {
        // Pairs: 0→0, 1→1, 6→5, 12→10, 20→10, never above 10.
        assertEquals(listOf(0, 1, 5, 10, 10), listOf(0, 1, 6, 12, 20).map(Jauges::noteSurDix))
        val capacites = Jauges.capacites(listOf(
            autorisation("android.permission.READ_CONTACTS", true),
            autorisation("android.permission.CAMERA", true),
            autorisation("android.permission.RECORD_AUDIO", false),
            autorisation("fr.exemple.AUTRE", true),
        ))
        // Only granted permissions with a known capability count, listed camera before contacts
        // whatever the input order. The refused RECORD_AUDIO and the custom permission give
        // nothing.
        assertEquals(listOf("utiliser la caméra", "lire vos contacts"), capacites)
    }

    @Test
    fun volumesEtOrigines() {
        // Sizes stay in o up to 1023. 1536 is 1.5 KiB, shown with a comma. 2048 shl 40 stays in
        // Tio as 2048, since no larger unit is used.
        assertEquals(listOf("0 o", "1023 o", "1,5 Kio", "2 Kio", "2048 Tio"),
            listOf(0L, 1023L, 1536L, 2048L, 2048L shl 40).map(LibellesFrancais::volume))
        assertTrue(LibellesFrancais.origine(null).startsWith("Installée sans passer par une boutique"))
        assertEquals("Installée depuis le Play Store.", LibellesFrancais.origine("com.android.vending"))
        // Any other installer is named between French quotes.
        assertEquals("Installée par « x.y », qui n'est pas une boutique connue de cet outil.", LibellesFrancais.origine("x.y"))
    }
}

class RapportJsonTest {
    private val appareil = InfosAppareil("Pixel \"8\"", "15", "", false)

    @Test
    fun echappementChampsNulsEtListeVide() {
        // Quotes in the model are escaped, an empty list gives [], and schema 1 leads the object.
        val vide = RapportJson.serialiser(Rapport(genereLe = "t", appareil = appareil, verdict = Verdict.PROPRE, constats = emptyList()))
        assertEquals("""{"schema":1,"genere_le":"t","appareil":{"modele":"Pixel \"8\"","android":"15","patch_securite":"","root":false},"verdict":"propre","constats":[]}""", vide)
        val rapport = Rapport(genereLe = "t", appareil = appareil, verdict = Verdict.A_VERIFIER,
            constats = listOf(Constat("c", Gravite.ELEVE, null, null, "a\\b\n\t\u0001", "x"), constat(Gravite.INFO)))
        // Nulls are written as JSON null, and each special character keeps its escaped form.
        assertTrue(RapportJson.serialiser(rapport).endsWith(
            """"verdict":"a_verifier","constats":[{"controle":"c","gravite":"eleve","paquet":null,"libelle":null,"detail":"a\\b\n\t\u0001","action":"x"},""" +
                """{"controle":"c","gravite":"info","paquet":null,"libelle":null,"detail":"d","action":null}]}"""))
    }
}

@RunWith(RobolectricTestRunner::class)
class AuditSurTelephoneTest {
    private val contexte: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each call takes the shadow of the current package manager.
     */
    private val ombre get() = shadowOf(contexte.packageManager)

    /**
     * The permissions map gives each name and whether it is granted. systeme sets FLAG_SYSTEM, and
     * version and installation feed longVersionCode and firstInstallTime.
     */
    private fun installer(paquet: String, systeme: Boolean = false, version: Long = 1, installation: Long = 1,
                         permissions: Map<String, Boolean> = emptyMap()) {
        ombre.installPackage(PackageInfo().apply {
            packageName = paquet
            longVersionCode = version
            firstInstallTime = installation
            requestedPermissions = permissions.keys.toTypedArray()
            requestedPermissionsFlags = permissions.values.map { if (it) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0 }.toIntArray()
            applicationInfo = ApplicationInfo().apply {
                packageName = paquet
                flags = if (systeme) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
    }

    @Test
    fun changementsSystemeDUneAnalyseALAutre() {
        // One collector instance serves all calls, and each call is compared with the snapshot
        // from the previous one.
        val collecteur = CollecteurChangementsSysteme()
        installer("com.android.systemui", systeme = true)
        assertEquals("Première analyse", collecteur.collecter(contexte).single().libelle)
        assertEquals("systeme_inchange", collecteur.collecter(contexte).single().controle)
        // A new system package gives a single ELEVE finding named Android System Intelligence.
        installer("com.google.android.as", systeme = true)
        collecteur.collecter(contexte).single().let {
            assertEquals("composant_systeme_apparu" to Gravite.ELEVE, it.controle to it.gravite)
            assertEquals("Android System Intelligence", it.libelle)
        }
        installer("com.google.android.as", systeme = true, version = 2)
        installer("com.android.systemui", systeme = true, version = 2)
        // When both packages change version together, the result is one device-update finding
        // rather than one per package.
        assertEquals("analyse_appareil_mise_a_jour", collecteur.collecter(contexte).single().controle)
        ombre.removePackage("com.google.android.as")
        // Removing a system package reports it as gone.
        assertEquals("composant_systeme_disparu", collecteur.collecter(contexte).single().controle)
    }

    @Test
    fun applicationsActives() {
        val collecteur = CollecteurApplicationsActives()
        installer("com.exemple.service")
        // A foreground service start one minute ago, for an app that was never used.
        shadowOf(contexte.getSystemService(android.app.usage.UsageStatsManager::class.java))
            .addEvent("com.exemple.service", System.currentTimeMillis() - 60_000, UsageEvents.Event.FOREGROUND_SERVICE_START)
        (1..16).forEach { installer("com.exemple.app$it", installation = it.toLong()) }
        val constats = collecteur.collecter(contexte)
        assertEquals("service_fond_sans_usage" to Gravite.MOYEN, constats[0].controle to constats[0].gravite)
        assertTrue(constats[0].detail.contains("un démarrage a été relevé"))
        val jamais = constats.drop(1)
        // Only 15 never-opened apps are listed, newest install first.
        assertEquals(15, jamais.size)
        assertEquals("com.exemple.app16", jamais.first().paquet)
        // Hidden count = all installed applications − the service app − the 15 shown. Only the
        // last entry carries that note.
        val cachees = contexte.packageManager.getInstalledApplications(0).size - 1 - 15
        assertTrue(jamais.last().detail.endsWith("($cachees autres applications jamais ouvertes ne sont pas montrées ici.)"))
        assertFalse(jamais[13].detail.contains("autres applications"))

        // With usage access set to MODE_DEFAULT, the collector reports a single MOYEN finding that
        // points to the usage access settings.
        shadowOf(contexte.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), contexte.packageName, AppOpsManager.MODE_DEFAULT)
        collecteur.collecter(contexte).single().let {
            assertEquals(Gravite.MOYEN, it.gravite)
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, it.action)
        }
    }

    @Test
    fun resumesPartsPlafondEtPaquetInconnu() {
        ombre.addPermissionInfo(PermissionInfo().apply { name = "android.permission.CAMERA"; protectionLevel = PermissionInfo.PROTECTION_DANGEROUS })
        ombre.addPermissionInfo(PermissionInfo().apply { name = "android.permission.READ_SMS"; protectionLevel = PermissionInfo.PROTECTION_DANGEROUS })
        installer("com.exemple.a", permissions = mapOf("android.permission.CAMERA" to true, "android.permission.READ_SMS" to false, "android.permission.INTERNET" to true))
        installer("com.exemple.b")
        val maintenant = System.currentTimeMillis()
        // com.inconnu is not installed and is left out of the result.
        val resumes = ResumeApplications.calculer(
            contexte, listOf("com.exemple.a", "com.exemple.b", "com.inconnu"),
            trafic = mapOf("com.exemple.a" to ResumeApplications.Trafic(emis = 3, recu = 1)),
            derniereUtilisation = mapOf("com.exemple.a" to maintenant - 40L * 86_400_000, "com.exemple.b" to maintenant - 5L * 86_400_000 - 1000),
        )
        assertEquals(setOf("com.exemple.a", "com.exemple.b"), resumes.keys)
        // For a, the 75 matches 3 of 4 bytes sent, and its 40 days are reported as 30.
        assertEquals(ResumeApplications.Resume(3, 1, 50, 3L, 75, 30), resumes["com.exemple.a"])
        // b has no traffic entry, so its traffic values are zero or null, and 5 days plus one
        // second counts as 5.
        assertEquals(ResumeApplications.Resume(0, 0, null, null, null, 5), resumes["com.exemple.b"])
    }
}

/*
 * Checks the hardware module with unit tests: PosteDeVol's attitude, heading, altitude, smoothing
 * and vertical-speed maths; Capteurs value formatting and labels; the sensor status text and
 * display order; SIM states read through a shadowed TelephonyManager; and memory percentages.
 * Where a reference exists, PosteDeVol results are compared with SensorManager's own output under
 * Robolectric. The capteur helper builds Capteurs.Capteur values that vary only in the fields
 * these tests change. CapteursTest runs as plain JUnit, without the Robolectric runner.
 */
package fr.nortano.androidcleaner.materiel

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.telephony.TelephonyManager
import android.view.Surface
import androidx.test.core.app.ApplicationProvider
import fr.nortano.androidcleaner.ordonnerPourAffichage
import fr.nortano.androidcleaner.texteLecture
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The identifier joins "id", the type and the name, so sensors that differ in type or name never
 * share a key in the reading maps passed to calculer.
 */
private fun capteur(type: Int, nom: String = "c$type", permission: String? = null, accordee: Boolean = true,
                    continu: Boolean = true, proprietaire: Boolean = false, reveil: Boolean = false) =
    Capteurs.Capteur(nom, "f", "t", "s", 1f, 1f, 1f, 1, reveil, permission, proprietaire, type, "id$type$nom", accordee, continu)

/**
 * These are all four display rotations, so every axis remapping case is compared with the
 * framework.
 */
private val ROTATIONS = listOf(Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270)

/** Les calculs du poste de vol, comparés quand c'est possible à ceux de SensorManager. */
@RunWith(RobolectricTestRunner::class)
class PosteDeVolTest {
    // The third vector gives only x, y and z, so the scalar part must be derived from the other
    // three, as getRotationMatrixFromVector does for three-element input.
    private val quaternions = listOf(listOf(0f, 0f, 0f, 1f), listOf(0.1f, 0.7f, -0.2f, 0.67f), listOf(0.5f, -0.3f, 0.4f))

    @Test
    fun matriceEtRemappageCommeSensorManager() {
        for (q in quaternions) {
            // The framework result is the reference; each PosteDeVol step is then fed the same
            // input as SensorManager.
            val attendue = FloatArray(9).also { SensorManager.getRotationMatrixFromVector(it, q.toFloatArray()) }
            val matrice = PosteDeVol.matriceDepuisVecteur(q)
            assertArrayEquals(attendue, matrice, 1e-5f)
            for (rotation in ROTATIONS) {
                val (x, y) = PosteDeVol.axesAffichage(rotation)
                val remappee = FloatArray(9).also { SensorManager.remapCoordinateSystem(matrice, x, y, it) }
                assertArrayEquals(remappee, PosteDeVol.remapper(matrice, x, y), 1e-6f)
                val orientation = FloatArray(3).also { SensorManager.getOrientation(remappee, it) }
                // Compared as lists without tolerance, so PosteDeVol.orientation must give exactly
                // the same floats as getOrientation.
                assertEquals(orientation.toList(), PosteDeVol.orientation(remappee).toList())
            }
        }
    }

    @Test
    fun attitudeDepuisLaGraviteEtLeVecteurDeRotation() {
        val g = 9.81f
        val a = Math.toRadians(30.0)
        // With gravity entirely on y at ROTATION_0, pitch and roll are 0; gravity alone gives no
        // heading, so cap is null.
        val debout = PosteDeVol.attitudeDepuisGravite(listOf(0f, g, 0f), Surface.ROTATION_0)!!
        assertEquals(0f, debout.tangage, 1e-4f)
        assertEquals(0f, debout.roulis, 1e-4f)
        assertNull(debout.cap)
        // y = g·cos 30° and z = g·sin 30° must read as a pitch of −30°.
        val penche = PosteDeVol.attitudeDepuisGravite(listOf(0f, g * cos(a).toFloat(), g * sin(a).toFloat()), Surface.ROTATION_0)!!
        assertEquals(-30f, penche.tangage, 1e-3f)
        // Moving the same 30° share onto x must read as a roll of −30°.
        val incline = PosteDeVol.attitudeDepuisGravite(listOf(g * sin(a).toFloat(), g * cos(a).toFloat(), 0f), Surface.ROTATION_0)!!
        assertEquals(-30f, incline.roulis, 1e-3f)
        // A zero gravity vector has no direction, so no attitude is returned.
        assertNull(PosteDeVol.attitudeDepuisGravite(listOf(0f, 0f, 0f), Surface.ROTATION_0))

        val q = quaternions[1]
        val rotation = PosteDeVol.attitudeDepuisLecture(Sensor.TYPE_ROTATION_VECTOR, q, Surface.ROTATION_90)!!
        // The rotation-vector path must match building the matrix first and then deriving the
        // attitude at the same rotation.
        assertEquals(PosteDeVol.attitudeDepuisMatrice(PosteDeVol.matriceDepuisVecteur(q), Surface.ROTATION_90), rotation)
        assertTrue(rotation.cap!! in 0f..360f)
        // The game rotation vector has no magnetic reference, so it never yields a heading.
        assertNull(PosteDeVol.attitudeDepuisLecture(Sensor.TYPE_GAME_ROTATION_VECTOR, q, Surface.ROTATION_0)!!.cap)
        // A two-component vector is rejected with null.
        assertNull(PosteDeVol.attitudeDepuisLecture(Sensor.TYPE_ROTATION_VECTOR, listOf(0f, 0f), Surface.ROTATION_0))
    }

    @Test
    fun capSeulementAvecMagnetometreOuVecteurDeRotation() {
        val accelerometre = capteur(Sensor.TYPE_ACCELEROMETER)
        val magnetometre = capteur(Sensor.TYPE_MAGNETIC_FIELD)
        assertNull(PosteDeVol.choisirSources(listOf(accelerometre)).cap)
        assertNull(PosteDeVol.choisirSources(listOf(capteur(Sensor.TYPE_GAME_ROTATION_VECTOR))).cap)
        // With a rotation vector present, it becomes the heading source and no magnetometer is
        // paired with it.
        val vecteur = PosteDeVol.choisirSources(listOf(accelerometre, capteur(Sensor.TYPE_ROTATION_VECTOR)))
        assertEquals(Sensor.TYPE_ROTATION_VECTOR, vecteur.cap!!.typeAndroid)
        assertNull(vecteur.champMagnetique)
        // The pressure sensor's permission is not granted, so it must not be chosen as the
        // barometer.
        val sources = PosteDeVol.choisirSources(listOf(accelerometre, magnetometre, capteur(Sensor.TYPE_PRESSURE, permission = "p", accordee = false)))
        assertSame(accelerometre, sources.cap)
        assertSame(magnetometre, sources.champMagnetique)
        assertNull(sources.barometre)

        val gravite = Capteurs.Lecture(listOf(0f, 9.81f, 0f), 0)
        val champ = Capteurs.Lecture(listOf(0f, -20f, -40f), 0)
        // The accelerometer is the heading source here, but without a magnetometer reading no
        // heading is computed.
        assertNull(PosteDeVol.calculer(sources, mapOf(accelerometre.identifiant to gravite), Surface.ROTATION_0).cap)
        val etat = PosteDeVol.calculer(sources, mapOf(accelerometre.identifiant to gravite, magnetometre.identifiant to champ), Surface.ROTATION_0)
        // Both readings give a heading and an attitude; with no barometer, altitude stays null.
        assertTrue(etat.cap != null && etat.attitude != null && etat.altitude == null)
    }

    @Test
    fun altitudeAnglesLissageEtVariometre() {
        // 1013.25 hPa maps to 0 m; 900 hPa gives about 988.5 m, within 1 m.
        assertEquals(0f, PosteDeVol.altitudeBarometrique(1013.25f), 1e-3f)
        assertEquals(988.5f, PosteDeVol.altitudeBarometrique(900f), 1f)
        // Angles wrap into (−180, 180]: 350 → −10, −190 → 170, 540 → 180, and −180 becomes +180.
        assertEquals(listOf(-10f, 170f, 180f, 180f), listOf(350f, -190f, 540f, -180f).map(PosteDeVol::enroulerAngle))
        // Headings wrap into [0, 360): −90 → 270.
        assertEquals(270f, PosteDeVol.enroulerCap(-90f))
        // Circular smoothing takes the short way across ±180. From 170 to −170 the gap is +20, so
        // 170 + 0.18·20 = 173.6.
        assertEquals(173.6f, PosteDeVol.lisser(170f, -170f, circulaire = true), 1e-3f)
        // The gap from 179.9 to −179 is +1.1: 179.9 + 0.198 = 180.098, which wraps to −179.902.
        assertEquals(-179.902f, PosteDeVol.lisser(179.9f, -179f, circulaire = true), 1e-3f)
        assertEquals(1.8f, PosteDeVol.lisser(0f, 10f), 1e-5f)
        // Compared exactly: a 0.0005 gap snaps to the target instead of giving 9.99959.
        assertEquals(10f, PosteDeVol.lisser(9.9995f, 10f))

        val vario = PosteDeVol.Variometre()
        // The first sample has no earlier one to compare with, so no rate is returned.
        assertNull(vario.mesurer(100f, 1_000))
        // (102 − 100) m over 500 ms gives 4 m/s.
        assertEquals(4f, vario.mesurer(102f, 1_500)!!, 1e-4f)
        // An earlier timestamp than the last one returns the previous rate, 4, again.
        assertEquals(4f, vario.mesurer(200f, 1_400)!!, 1e-4f)
        // A sample 1000 ms later with no height change is expected at 3 m/s.
        assertEquals(3f, vario.mesurer(200f, 2_400)!!, 1e-4f)
    }
}

class CapteursTest {
    @Test
    fun formatageAbsentsEtLibelles() {
        // The decimal comma shows that formatting uses French conventions.
        assertEquals("320,5 lux", Capteurs.formaterValeurs(Sensor.TYPE_LIGHT, listOf(320.5f)))
        // The first three components are labelled X, Y and Z with three decimals. A fourth is
        // labelled by its index, #3, and the unit comes last.
        assertEquals("X 0,100   Y 9,810   Z 0,000   #3 1013,2 m/s²",
            Capteurs.formaterValeurs(Sensor.TYPE_ACCELEROMETER, listOf(0.1f, 9.81f, 0f, 1013.2f)))
        // An unknown type gives unlabelled three-decimal values, separated by two spaces, with no
        // unit.
        assertEquals("1,000  -2,000", Capteurs.formaterValeurs(12345, listOf(1f, -2f)))
        assertEquals("—", Capteurs.formaterValeurs(Sensor.TYPE_LIGHT, emptyList()))
        val absents = Capteurs.absents(listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PRESSURE))
        // The count assumes both excluded types are in CAPTEURS_POSSIBLES.
        assertEquals(Capteurs.CAPTEURS_POSSIBLES.size - 2, absents.size)
        assertFalse(absents.any { it.typeAndroid == Sensor.TYPE_ACCELEROMETER })
        assertEquals("Type Android non traduit", Capteurs.libelleType(100, null))
        // Both TYPE_DEVICE_PRIVATE_BASE and a negative type get the vendor label, unlike the
        // unknown public type 100.
        assertEquals("Capteur proprietaire du constructeur", Capteurs.libelleType(Sensor.TYPE_DEVICE_PRIVATE_BASE, null))
        assertEquals("Capteur proprietaire du constructeur", Capteurs.libelleType(-1, null))
    }

    @Test
    fun ordreDuTexteDeLectureEtDeLAffichage() {
        val lecture = Capteurs.Lecture(listOf(1f), 0)
        // A missing permission comes before every other case, and its text names the permission.
        assertTrue(texteLecture(capteur(Sensor.TYPE_HEART_RATE, permission = "p", accordee = false), lecture).texte.startsWith("Permission non accordée (p)"))
        assertEquals("Déclenchement unique : pas de flux continu", texteLecture(capteur(Sensor.TYPE_LIGHT, continu = false), lecture).texte)
        // A refused stream that still has a reading counts as live.
        assertEquals(true, texteLecture(capteur(Sensor.TYPE_LIGHT), lecture, refuse = true).vivante)
        assertEquals("Flux refusé par le système à cette application", texteLecture(capteur(Sensor.TYPE_LIGHT), null, refuse = true).texte)
        assertEquals("En attente d'une première mesure…", texteLecture(capteur(Sensor.TYPE_LIGHT), null).texte)

        val ordre = ordonnerPourAffichage(listOf(
            capteur(1, "b", continu = false), capteur(2, "Z", proprietaire = true), capteur(3, "y"), capteur(4, "A"),
        ))
        // Expected order: continuous non-vendor sensors by name (A, y), then the vendor one (Z),
        // then the one-shot sensor (b) last.
        assertEquals(listOf("A", "y", "Z", "b"), ordre.map { it.nom })
    }
}

@RunWith(RobolectricTestRunner::class)
class CarteSimEtMemoireTest {
    @Test
    fun etatsDeLaCarte() {
        val contexte: Context = ApplicationProvider.getApplicationContext()
        // Turns on the telephony system feature in the shadowed package manager before the SIM is
        // read.
        shadowOf(contexte.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val telephonie = shadowOf(contexte.getSystemService(TelephonyManager::class.java))
        // Network lock has no state of its own and falls back to INCONNUE.
        val attendus = mapOf(
            TelephonyManager.SIM_STATE_ABSENT to CarteSim.EtatSim.ABSENTE,
            TelephonyManager.SIM_STATE_PIN_REQUIRED to CarteSim.EtatSim.VERROUILLEE_PIN,
            TelephonyManager.SIM_STATE_PUK_REQUIRED to CarteSim.EtatSim.VERROUILLEE_PUK,
            TelephonyManager.SIM_STATE_READY to CarteSim.EtatSim.PRETE,
            TelephonyManager.SIM_STATE_NETWORK_LOCKED to CarteSim.EtatSim.INCONNUE,
        )
        // A SIP phone type is expected to show as "Aucun". A whitespace-only operator name must
        // come back as null.
        telephonie.setPhoneType(TelephonyManager.PHONE_TYPE_SIP)
        telephonie.setSimOperatorName("  ")
        for ((etatAndroid, etat) in attendus) {
            telephonie.setSimState(etatAndroid)
            val sim = CarteSim.lire(contexte)
            assertEquals(etat, sim.etat)
            assertEquals(CarteSim.libelleEtat(etat), sim.etatLisible)
            assertEquals("Aucun", sim.typeTelephone)
            assertNull(sim.operateurSim)
        }
    }

    @Test
    fun pourcentagesDeMemoire() {
        // Storage total and available reuse the RAM figures, so one helper covers both
        // percentages.
        fun info(total: Long, disponible: Long) = Memoire.InfoMemoire(total, disponible, false, 0, total, disponible, 0)
        // 6 GB used out of 8 GB is 75 %.
        assertEquals(75, info(8_000_000_000, 2_000_000_000).ramUtiliseePourcent)
        // A zero total gives 0 % instead of dividing by zero.
        assertEquals(0, info(0, 10).ramUtiliseePourcent)
        // Available space above the total gives 0 %, never a negative value.
        assertEquals(0, info(100, 150).stockageUtilisePourcent)
    }
}

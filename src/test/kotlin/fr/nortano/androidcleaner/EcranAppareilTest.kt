/*
 * Drives the Appareil tab of MainActivity under Robolectric with faked hardware. Sensors are added
 * to the shadow SensorManager, and telephony, memory and storage figures are set on their shadows;
 * the tests then look for the formatted texts on screen. Every fake must be in place before
 * ouvrirOnglet. Live readings are pushed through envoyer, which waits for Compose to settle before
 * any check. One test also moves the activity back to STARTED to check that listeners are dropped
 * and that the last reading survives.
 */
package fr.nortano.androidcleaner

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Environment
import android.telephony.TelephonyManager
import android.view.Surface
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import fr.nortano.androidcleaner.materiel.PosteDeVol
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers

/** L'onglet Appareil, ouvert depuis MainActivity. */
@RunWith(RobolectricTestRunner::class)
class EcranAppareilTest {
    /**
     * Launches MainActivity afresh for every test; each test opens the tab only after setting its
     * fakes.
     */
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    private val contexte: Context = ApplicationProvider.getApplicationContext()
    /**
     * Shadow of the application's SensorManager. Sensors added here are the ones the tab lists,
     * and events sent here reach whatever listeners the screen has registered.
     */
    private val capteurs = shadowOf(contexte.getSystemService(SensorManager::class.java))

    /**
     * Builds a sensor of the given type and name, gives it a vendor through its private field, and
     * registers it so the screen can find it.
     */
    private fun capteur(type: Int, nom: String): Sensor =
        ShadowSensor.newInstance(type).also {
            shadowOf(it).setName(nom)
            ReflectionHelpers.setField(it, "mVendor", "Fabricant test")
            capteurs.addSensor(it)
        }

    private fun envoyer(capteur: Sensor, vararg valeurs: Float) {
        // Events reach only listeners that are registered at that moment. waitForIdle lets the
        // recomposition that shows the reading finish before the caller asserts.
        capteurs.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(capteur).setValues(valeurs).build())
        regle.waitForIdle()
    }

    private fun voir(texte: String, substring: Boolean = false) {
        // Scrolls the scrollable container until a matching node is composed, so rows below the
        // fold can be asserted. This requires exactly one node with a scroll action.
        regle.onNode(hasScrollAction()).performScrollToNode(hasText(texte, substring = substring))
        regle.onNodeWithText(texte, substring = substring).assertExists()
    }

    private fun ouvrirOnglet() = regle.onNodeWithText("Appareil").performClick()

    @Test
    fun memoireSimCapteursEnDirectEtPosteDeVol() {
        val accelerometre = capteur(Sensor.TYPE_ACCELEROMETER, "Accéléromètre test")
        capteur(Sensor.TYPE_MAGNETIC_FIELD, "Magnétomètre test")
        val rotation = capteur(Sensor.TYPE_ROTATION_VECTOR, "Rotation test")
        val barometre = capteur(Sensor.TYPE_PRESSURE, "Baromètre test")
        shadowOf(contexte.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(contexte.getSystemService(TelephonyManager::class.java)).apply {
            setSimState(TelephonyManager.SIM_STATE_READY)
            setSimOperatorName("Opérateur A")
            setNetworkOperatorName("Réseau B")
            setSimOperator("20801")
            setSimCountryIso("fr")
            setPhoneType(TelephonyManager.PHONE_TYPE_GSM)
        }
        shadowOf(contexte.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            // 8 GiB total, 2 GiB available and a 256 MiB threshold, expected as 8 Gio, 2 Gio and
            // 256 Mio.
            totalMem = 8L shl 30
            availMem = 2L shl 30
            threshold = 256L shl 20
        })
        // 1,048,576 total blocks and 262,144 free and available blocks give the 4 Gio and 1 Gio
        // expected below, so each block counts 4,096 bytes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_048_576, 262_144, 262_144)

        ouvrirOnglet()
        voir("8 Gio")
        voir("2 Gio")
        voir("256 Mio")
        voir("4 Gio")
        voir("1 Gio")
        voir("La carte SIM est présente et prête à être utilisée.")
        // The country ISO is set in lower case as fr but expected on screen as FR.
        for (valeur in listOf("Opérateur A", "Réseau B", "FR", "20801", "GSM")) voir(valeur)
        for (nom in listOf("Accéléromètre test", "Magnétomètre test", "Rotation test", "Baromètre test")) voir(nom)

        envoyer(accelerometre, 0.1f, 9.81f, 0f)
        // Readings are shown with three decimals and a comma as the decimal separator.
        voir("X 0,100   Y 9,810   Z 0,000 m/s²")
        // The quaternion (0, 0, 0, 1) is the identity rotation.
        envoyer(rotation, 0f, 0f, 0f, 1f)
        envoyer(barometre, 1013.25f)
        voir("tangage", substring = true)
        // 1013.25 hPa is the standard sea-level pressure, which matches the 0 m shown with its
        // non-calibrated note.
        voir("0 m\nbaro. non calibrée")
        // The expected heading text is computed through PosteDeVol and texteCap rather than
        // written out, so it follows any change to that calculation.
        val cap = PosteDeVol.attitudeDepuisLecture(Sensor.TYPE_ROTATION_VECTOR, listOf(0f, 0f, 0f, 1f), Surface.ROTATION_0)!!.cap!!
        voir(texteCap(true, cap).texte)

        // Moving from RESUMED to STARTED pauses the activity. The screen must then have no sensor
        // listener left, so the event sent next is lost.
        regle.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertTrue(capteurs.listeners.isEmpty())
        envoyer(accelerometre, 1f, 2f, 3f)
        // Back in RESUMED, the display still shows the first accelerometer reading and not 1, 2,
        // 3.
        regle.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        voir("X 0,100   Y 9,810   Z 0,000 m/s²")
    }

    @Test
    fun sansTelephonieNiBarometre() {
        // Only an accelerometer is registered, so no pressure sensor exists.
        capteur(Sensor.TYPE_ACCELEROMETER, "Accéléromètre test")
        shadowOf(contexte.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
        shadowOf(contexte.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false)
        ouvrirOnglet()
        voir("Cet appareil n'a pas de lecteur de carte SIM : il ne se connecte qu'en Wi-Fi.")
        regle.onNodeWithText("Opérateur de la carte").assertDoesNotExist()
        regle.onNode(hasScrollAction()).performScrollToNode(hasText("indisponible\nsans baromètre"))
        // Exactly two nodes carry the unavailable-without-barometer text.
        regle.onAllNodesWithText("indisponible\nsans baromètre").assertCountEquals(2)
        voir("Altimètre et variomètre éteints : pas de baromètre.", substring = true)
        voir("Pression atmosphérique")
        voir("GPS")
    }
}

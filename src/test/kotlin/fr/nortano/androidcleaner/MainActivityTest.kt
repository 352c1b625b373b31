/*
 * Starts MainActivity on a phone-sized screen and checks its theme and the absence of an action
 * bar. It then opens each of the four tabs, asserts one text from its content and saves a PNG of
 * the window under target/ecrans. Native graphics mode is needed for drawing to produce real
 * pixels.
 */
package fr.nortano.androidcleaner

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Le démarrage de l'application : MainActivity, son thème, ses quatre onglets, une image de chacun sous target/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    @Test
    fun demarreAvecSonThemeEtComposeChaqueOnglet() {
        val activite = regle.activity
        // The theme is read from the activity's manifest entry.
        assertEquals(R.style.Theme_AndroidCleaner, activite.packageManager.getActivityInfo(activite.componentName, 0).themeResource)
        assertNull(activite.actionBar)
        val onglets = listOf(
            "Audit" to "Lancer l'audit",
            "Appareil" to "État de l'appareil",
            "Journal" to "Capture",
            "Guide" to "Ce que fait chaque onglet",
        )
        for ((onglet, contenu) in onglets) {
            regle.onNodeWithText(onglet).performClick()
            regle.onNodeWithText(contenu).assertExists()
            capturer(onglet)
        }
    }

    private fun capturer(onglet: String) {
        // Waits for composition to settle, so the drawn frame shows the tab just opened.
        regle.waitForIdle()
        val vue = regle.activity.window.decorView
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        vue.draw(Canvas(image))
        // The file name is the tab label in lower case, for example target/ecrans/audit.png;
        // mkdirs creates the folder on first use.
        val fichier = File("target/ecrans/${onglet.lowercase()}.png")
        fichier.parentFile!!.mkdirs()
        fichier.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

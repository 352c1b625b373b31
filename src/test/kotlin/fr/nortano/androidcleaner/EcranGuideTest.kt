/*
 * Checks the Guide tab and the two helpers behind it. analyserGuide splits the guide text into
 * titles, bullets and paragraphs, and enGras turns paired double asterisks into bold spans. The
 * screen test compares the version line with the installed package's versionName and checks that
 * no raw markers remain.
 */
package fr.nortano.androidcleaner

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.text.font.FontWeight
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** L'onglet Guide, ouvert depuis MainActivity. */
@RunWith(RobolectricTestRunner::class)
class EcranGuideTest {
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    @Test
    fun titresPucesGrasEtVersion() {
        regle.onNodeWithText("Guide").performClick()
        // Read from the package manager, so the expectation follows the build's versionName.
        val version = regle.activity.packageManager.getPackageInfo(regle.activity.packageName, 0).versionName
        regle.onNodeWithText("— version $version", substring = true).assertExists()
        regle.onNodeWithText("Ce que fait chaque onglet").assertExists()
        regle.onNodeWithText("Appareil : mémoire vive", substring = true).assertExists()
        regle.onNode(hasScrollAction()).performScrollToNode(hasText("Lire le verdict"))
        regle.onNode(hasScrollAction()).performScrollToNode(hasText("contactez d'abord le 3919.", substring = true))
        // Once bold text is rendered, no node still shows double asterisks.
        regle.onNodeWithText("**", substring = true).assertDoesNotExist()
    }
}

class GuideTest {
    @Test
    fun decoupageDuGuide() {
        // Traced: the first line trims to a title, and the blank line yields nothing. "##Collé"
        // lacks the space and "### Sous-titre" has three hashes, so both stay paragraphs. "-pas
        // une puce" lacks the space after the dash, so it is not a bullet.
        val blocs = analyserGuide("  ## Titre \n\n- puce\n##Collé\n### Sous-titre\n   texte  \n-pas une puce")
        assertEquals(listOf(
            BlocGuide.Titre("Titre"), BlocGuide.Puce("puce"), BlocGuide.Paragraphe("##Collé"),
            BlocGuide.Paragraphe("### Sous-titre"), BlocGuide.Paragraphe("texte"), BlocGuide.Paragraphe("-pas une puce"),
        ), blocs)
    }

    @Test
    fun grasEnLigne() {
        // The pairs around b and d become bold. The lone ** before e has no closing pair and stays
        // as plain text.
        val texte = enGras("a **b** c **d** **e")
        assertEquals("a b c d **e", texte.text)
        assertEquals(listOf("b", "d"), texte.spanStyles.map { texte.text.substring(it.start, it.end) })
        assertEquals(FontWeight.Bold, texte.spanStyles.first().item.fontWeight)
        // An empty pair still produces one zero-length span, and its markers vanish from the text.
        val vide = enGras("x****y")
        assertEquals("xy", vide.text)
        assertEquals(1, vide.spanStyles.size)
    }
}

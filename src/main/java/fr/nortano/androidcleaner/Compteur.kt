/*
 * Draws an animated half-circle gauge in Compose. The public composable clamps the value to 0..max
 * and animates the needle toward it over 700 ms. It builds the display string and passes both to a
 * private routine that paints on a Canvas. That routine derives the pivot and radius from the
 * canvas size. It then draws the track, 11 ticks, and the label and value text through the native
 * Android canvas. The needle is drawn only when a value exists, and the hub is drawn last. Colours
 * are file-level constants, and only FOND_TUILE is public.
 */
package fr.nortano.androidcleaner

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Géométrie de l'arc : un demi-cercle tourné vers le haut (180° → 360°). */
private const val ARC_DEPART = 180f
private const val ARC_BALAYAGE = 180f

/**
 * Un cadran en demi-cercle : 11 graduations, aiguille animée, valeur
 * numérique en gros. Le texte est dessiné via nativeCanvas.
 *
 * `valeur = null` affiche un tiret (« — ») et masque l'aiguille.
 * `texteValeur` remplace l'affichage numérique tout en gardant l'aiguille
 * sur la valeur numérique sous-jacente.
 */
@Composable
fun Compteur(
    etiquette: String,
    valeur: Float?,
    max: Float,
    modifier: Modifier = Modifier,
    unite: String = "",
    decimales: Int = 0,
    texteValeur: String? = null,
    largeur: Dp = 168.dp,
    hauteur: Dp = 104.dp,
) {
    // A null value still needs an animation target, so it becomes 0. Clamping keeps the needle on
    // the arc even when the value exceeds max.
    val cible = valeur?.coerceIn(0f, max) ?: 0f
    val aiguille by animateFloatAsState(cible, animationSpec = tween(durationMillis = 700), label = "aiguille")
    // The number is formatted from the animated value rather than the target, so the digits run
    // toward the new reading alongside the needle. texteValeur overrides this but leaves the
    // needle animation intact.
    val affichage = if (valeur == null) "—"
        else texteValeur ?: (formater(aiguille, decimales) + if (unite.isEmpty()) "" else " $unite")

    Box(
        modifier = modifier.width(largeur).height(hauteur),
    ) {
        Canvas(modifier = Modifier.width(largeur).height(hauteur)) {
            // The animated value is passed only when valeur is non-null, so a null reading hides
            // the needle even while the animation settles on 0.
            dessinerCompteur(this, etiquette, valeur?.let { aiguille }, max, affichage)
        }
    }
}

private fun dessinerCompteur(
    scope: DrawScope,
    etiquette: String,
    valeurAffichee: Float?,
    max: Float,
    affichage: String,
) {
    val l = scope.size.width
    val h = scope.size.height
    val cx = l / 2f
    // Pivot de l'aiguille, près du bas du canvas.
    val cy = h * 0.86f
    // The radius is bounded by both half the width and the pivot height. For example, on a 400×250
    // px canvas, cx=200, cy=215 and rayon=min(194, 207)=194.
    val rayon = min(l / 2f - 6f, cy - 8f)
    // Any max of 0 or below becomes 1, so the needle fraction never divides by zero or turns
    // negative.
    val etendue = if (max > 0f) max else 1f

    // Piste de fond
    scope.drawArc(
        color = PISTE,
        startAngle = ARC_DEPART,
        sweepAngle = ARC_BALAYAGE,
        useCenter = false,
        topLeft = Offset(cx - rayon, cy - rayon),
        size = Size(rayon * 2f, rayon * 2f),
        style = Stroke(width = 3f),
    )

    // Graduations (0..100 % par paliers de 10)
    for (i in 0..10) {
        val t = i / 10f
        // Angles run from 180° at t=0 (left end) down to 0° at t=1 (right end). The sine is
        // subtracted from cy because screen y grows downward.
        val angle = Math.toRadians((ARC_DEPART - t * ARC_BALAYAGE).toDouble())
        val ca = cos(angle).toFloat()
        val sa = sin(angle).toFloat()
        // Even indices (0, 20, … 100 %) are the longer, brighter major ticks.
        val majeure = i % 2 == 0
        val long = if (majeure) 11f else 6f
        // Each tick runs inward from one pixel inside the track to its length inside it.
        val p0 = Offset(cx + ca * (rayon - long), cy - sa * (rayon - long))
        val p1 = Offset(cx + ca * (rayon - 1f), cy - sa * (rayon - 1f))
        scope.drawLine(
            color = if (majeure) TRAIT_MAJEUR else TRAIT_MINEUR,
            start = p0,
            end = p1,
            strokeWidth = if (majeure) 1.6f else 1f,
        )
    }

    // Étiquette (haut) et valeur (bas) — dans l'arc, via nativeCanvas.
    val pTitre = android.graphics.Paint().apply {
        isAntiAlias = true
        color = TITRE.toArgb()
        textSize = rayon * 0.17f
        textAlign = android.graphics.Paint.Align.CENTER
    }
    scope.drawContext.canvas.nativeCanvas.drawText(etiquette.uppercase(), cx, cy - rayon * 0.60f, pTitre)
    val pValeur = android.graphics.Paint().apply {
        isAntiAlias = true
        color = TEXTE_VALEUR.toArgb()
        // Réduit si le texte dépasse 6 caractères pour rester dans le cadran.
        textSize = rayon * (if (affichage.length > 6) 0.24f else 0.32f)
        textAlign = android.graphics.Paint.Align.CENTER
        isFakeBoldText = true
    }
    scope.drawContext.canvas.nativeCanvas.drawText(affichage, cx, cy - rayon * 0.28f, pValeur)

    // Aiguille (absente si aucune valeur à afficher) puis moyeu.
    if (valeurAffichee != null) {
        // For example, a value of 30 with max 120 gives frac 0.25 and an angle of 135°, so the
        // needle points up and to the left.
        val frac = (valeurAffichee / etendue).coerceIn(0f, 1f)
        val angle = Math.toRadians((ARC_DEPART - frac * ARC_BALAYAGE).toDouble())
        val ca = cos(angle).toFloat()
        val sa = sin(angle).toFloat()
        val b = rayon - 5f
        scope.drawLine(
            color = AIGUILLE_GEIGER,
            start = Offset(cx, cy),
            end = Offset(cx + ca * b, cy - sa * b),
            strokeWidth = 2.4f,
            cap = StrokeCap.Round,
        )
    }
    // The hub is painted after the needle so that it covers the needle's base.
    scope.drawCircle(color = MOYEU_DORE, radius = rayon * 0.05f, center = Offset(cx, cy))
}

/**
 * With decimals, the French locale gives a comma separator, so 3.456 with 2 becomes "3,46".
 * Otherwise the value is rounded to an integer, so 3.5 becomes "4".
 */
private fun formater(v: Float, decimales: Int): String =
    if (decimales > 0) "%.${decimales}f".format(Locale.FRANCE, v) else Math.round(v).toString()

val FOND_TUILE = Color(0xFF12171F)
private val PISTE = Color(0xFF3A4654)
private val TRAIT_MAJEUR = Color(0xFFC9D4E4)
private val TRAIT_MINEUR = Color(0xFF5A6A7E)
private val TITRE = Color(0xFF7C8BA0)
private val AIGUILLE_GEIGER = Color(0xFFFF6600)
private val MOYEU_DORE = Color(0xFFC9A24A)
private val TEXTE_VALEUR = Color(0xFFE8F0FF)

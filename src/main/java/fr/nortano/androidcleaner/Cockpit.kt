package fr.nortano.androidcleaner

import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.nortano.androidcleaner.materiel.PosteDeVol
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Palette propre au cockpit.
 */
private val FACE = Color(0xFF0C1017)
private val LUNETTE = Color(0xFF5A6A7E)
private val LUNETTE_OMBRE = Color(0xFF12161D)
private val CIEL = Color(0xFF274A72)
private val TERRE = Color(0xFF5A3A1A)
private val LIGNE_HORIZON = Color(0xFFE8F0FF)
private val TRAIT_TANGAGE = Color(0x8CE8F0FF)
private val MAQUETTE = Color(0xFFFFD24A)
private val TRAIT = Color(0xFF5A6A7E)
private val TRAIT_ZERO = Color(0xFF8FA2BD)
private val AIGUILLE = Color(0xFFE8F0FF)
private val POINTE = Color(0xFFFF8A3A)
private val CHIFFRES = Color(0xFFC2D0E2)
private val ROSE_MAJEUR = Color(0xFFDBE5F2)
private val ROSE_LETTRE = Color(0xFFC9D4E4)
private val NORD = Color(0xFFFF8A3A)
private val ETIQUETTE = Color(0xFF7C8BA0)
private val ETEINT = Color(0xFF3A4654)
/** Diamètre de référence des cadrans, en unités de dessin. */
private const val DIAMETRE_REFERENCE = 92f

/** Pleine échelle des instruments rapportés par le baromètre. */
const val ALTITUDE_PLEINE_ECHELLE = 1000f
const val VARIO_PLEINE_ECHELLE = 5f

/**
 * Le cockpit en vol : un horizon artificiel, un variomètre à aiguille, un compas et
 * un altimètre, chacun alimenté par son capteur et chacun qui **sait se taire** :
 * sans le capteur, le cadran reste éteint et la mention dit pourquoi.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Cockpit(
    etat: PosteDeVol.Etat,
    sources: PosteDeVol.Sources,
    vario: Float?,
    modifier: Modifier = Modifier,
    taille: Dp = 108.dp,
) {
    // Les valeurs brutes sont lissées image par image : c'est l'état lissé que les
    // cadrans dessinent, jamais la lecture du capteur.
    val lisse = remember { EtatLisse() }
    val tangageCible = etat.attitude?.tangage
    val roulisCible = etat.attitude?.roulis
    // Any new target restarts this effect. The smoothed state is remembered outside it, so motion
    // resumes from where the needles are instead of jumping back.
    LaunchedEffect(tangageCible, roulisCible, etat.cap, etat.altitude, vario) {
        // Le palier se mesure contre la fréquence d'affichage de l'écran : c'est elle
        // qui décide de l'amortissement, pas le rythme des capteurs.
        withFrameNanos { }
        // Each pass moves every value one smoothing step toward its target. The loop ends after
        // the first pass that changes nothing, so it runs only while some value is still
        // converging.
        while (true) {
            var bouge = false
            // A null target leaves the value frozen and does not count as movement, so a missing
            // reading cannot keep the loop alive.
            fun pas(courant: Float, cible: Float?, circulaire: Boolean = false): Float {
                if (cible == null) return courant
                val suivant = PosteDeVol.lisser(courant, cible, circulaire = circulaire)
                if (suivant != courant) bouge = true
                return suivant
            }
            lisse.tangage = pas(lisse.tangage, tangageCible)
            // Roll and heading are smoothed circularly; pitch, altitude and vario are not.
            lisse.roulis = pas(lisse.roulis, roulisCible, circulaire = true)
            lisse.cap = pas(lisse.cap, etat.cap, circulaire = true)
            lisse.altitude = pas(lisse.altitude, etat.altitude)
            lisse.vario = pas(lisse.vario, vario)
            if (!bouge) break
            withFrameNanos { }
        }
    }
    // FlowRow : quand la largeur manque, les cadrans passent à la ligne au lieu de
    // se chevaucher.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Instrument("horizon", taille, texteAttitude(sources.horizon != null, etat.attitude)) {
            if (sources.horizon == null) horizonEteint() else horizon(lisse.tangage, lisse.roulis)
        }
        Instrument("vario", taille, texteVario(sources.barometre != null, vario)) {
            cadranAiguille(
                if (sources.barometre == null || vario == null) null
                else (lisse.vario / VARIO_PLEINE_ECHELLE), texte = null, autourDeGauche = true,
            )
        }
        Instrument("cap", taille, texteCap(sources.cap != null, etat.cap)) {
            compas(if (sources.cap == null || etat.cap == null) null else lisse.cap)
        }
        Instrument("alt", taille, texteAltitude(sources.barometre != null, etat.altitude)) {
            val altitude =
                if (sources.barometre == null || etat.altitude == null) null
                else (lisse.altitude / ALTITUDE_PLEINE_ECHELLE) to lisse.altitude.roundToInt().toString()
            cadranAiguille(altitude?.first, altitude?.second, autourDeGauche = false)
        }
        // La vitesse viendrait du GPS, qui n'est pas lu : le cadran reste éteint.
        Instrument(
            "vitesse", taille,
            TexteInstrument("indisponible\nGPS non lu", false),
        ) { cadranAiguille(fraction = null, texte = null, autourDeGauche = false) }
    }
}

// Le texte de chaque instrument se décide à part du dessin : c'est une conséquence
// de l'état, donc testable (l'état lissé, lui, n'est lu que par les cadrans).
fun texteAttitude(source: Boolean, attitude: PosteDeVol.Attitude?): TexteInstrument = when {
    !source -> TexteInstrument("indisponible\nsans capteur d'attitude", false)
    attitude == null -> TexteInstrument("en attente…", false)
    else -> TexteInstrument(
        "tangage ${degres(attitude.tangage)}\nroulis ${degres(attitude.roulis)}",
        vivante = true,
    )
}

fun texteCap(source: Boolean, cap: Float?): TexteInstrument = when {
    !source -> TexteInstrument("indisponible\nsans magnétomètre", false)
    cap == null -> TexteInstrument("en attente…", false)
    else -> TexteInstrument("${PosteDeVol.enroulerCap(cap).roundToInt() % 360}°", vivante = true)
}

fun texteAltitude(source: Boolean, altitude: Float?): TexteInstrument = when {
    !source -> TexteInstrument("indisponible\nsans baromètre", false)
    altitude == null -> TexteInstrument("en attente…", false)
    else -> TexteInstrument("${altitude.roundToInt()} m\nbaro. non calibrée", vivante = true)
}

fun texteVario(source: Boolean, vario: Float?): TexteInstrument = when {
    !source -> TexteInstrument("indisponible\nsans baromètre", false)
    vario == null -> TexteInstrument("en attente…", false)
    else -> TexteInstrument(String.format(Locale.FRANCE, "%+.1f m/s", vario), vivante = true)
}

/** Degrés signés, écrits avec le vrai signe moins typographique. */
fun degres(valeur: Float): String =
    String.format(Locale.FRANCE, "%+.1f°", valeur).replace('-', '\u2212')

@Composable
private fun Instrument(
    nom: String,
    taille: Dp,
    valeur: TexteInstrument,
    tracer: DrawScope.() -> Unit,
) {
    Column(
        modifier = Modifier.width(taille + 24.dp).padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The column is 24 dp wider than the dial, leaving room for the two text lines below.
        Canvas(Modifier.size(taille)) { tracer() }
        Text(
            nom.uppercase(Locale.ROOT),
            color = ETIQUETTE,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
        )
        Text(
            valeur.texte,
            color = if (valeur.vivante) VERT_LIVE else ETIQUETTE,
            fontWeight = if (valeur.vivante) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Géométrie commune : les cadrans sont tracés dans un référentiel de 92 unités. */
private fun DrawScope.cadran(): Cadran {
    val largeur = size.minDimension
    val echelle = largeur / DIAMETRE_REFERENCE
    // For a 276 px square, echelle = 276 / 92 = 3 and rayon = 138 − 9 = 129. The 3-unit margin
    // keeps the bezel stroke inside the canvas.
    return Cadran(Offset(size.width / 2f, size.height / 2f), largeur / 2f - 3f * echelle, echelle, largeur)
}

/** Face intérieure du cadran : tout y est clippé. */
private fun DrawScope.face(tr: Cadran, contenu: DrawScope.() -> Unit) {
    // Everything drawn in contenu is clipped to this disc. The bezel is drawn afterwards, outside
    // the clip.
    val masque = Path().apply { addOval(Rect(tr.centre, tr.rayon)) }
    withTransform({ clipPath(masque, ClipOp.Intersect) }) {
        drawRect(FACE)
        contenu()
    }
}

/** Lunette, commune à tous les cadrans. */
private fun DrawScope.lunette(tr: Cadran) {
    drawCircle(LUNETTE, tr.rayon, tr.centre, style = Stroke(2.5f * tr.echelle))
    drawCircle(LUNETTE_OMBRE, tr.rayon - 1.8f * tr.echelle, tr.centre, style = Stroke(1f * tr.echelle))
}

/** L'horizon artificiel : ciel et terre pivotent autour du roulis, le tangage les descend. */
private fun DrawScope.horizon(tangage: Float, roulis: Float) {
    val tr = cadran()
    val e = tr.echelle
    val w = tr.largeur
    face(tr) {
        // Rotating by −roulis turns the sky and ground the opposite way to the roll.
        withTransform({ rotate(-roulis, tr.centre) }) {
            // 90° de tangage décalent l'horizon de 1,15 rayon.
            val decalage = tangage / 90f * tr.rayon * 1.15f
            val y = tr.centre.y + decalage
            // Both rectangles are 2w on a side, with w at least the face diameter, so they still
            // cover the disc at any roll angle.
            drawRect(CIEL, Offset(tr.centre.x - w, y - 2 * w), Size(2 * w, 2 * w))
            drawRect(TERRE, Offset(tr.centre.x - w, y), Size(2 * w, 2 * w))
            drawLine(
                LIGNE_HORIZON, Offset(tr.centre.x - w, y), Offset(tr.centre.x + w, y),
                strokeWidth = 1.6f * e,
            )
            // The ladder uses the same scale as the horizon offset, so the 15° bar sits where the
            // horizon would be at 15° of pitch.
            for (degre in listOf(15f, 30f)) {
                val o = degre / 90f * tr.rayon * 1.15f
                for (signe in listOf(-1f, 1f)) {
                    drawLine(
                        TRAIT_TANGAGE,
                        Offset(tr.centre.x - 10f * e, y + signe * o),
                        Offset(tr.centre.x + 10f * e, y + signe * o),
                        strokeWidth = 1f * e,
                    )
                }
            }
        }
        // This is drawn after the rotated block, so the aircraft symbol stays fixed while the
        // horizon moves.
        maquette(tr, MAQUETTE)
    }
    lunette(tr)
}

private fun DrawScope.horizonEteint() {
    val tr = cadran()
    face(tr) { maquette(tr, ETEINT) }
    lunette(tr)
}

/** La traditionnelle « mouette » à l'avant de la face : la référence fixe du cockpit. */
private fun DrawScope.maquette(tr: Cadran, couleur: Color) {
    val e = tr.echelle
    val cx = tr.centre.x
    val cy = tr.centre.y
    val pinceau = Stroke(2.4f * e, cap = StrokeCap.Round)
    listOf(-1f, 1f).forEach { c ->
        val aile = Path().apply {
            moveTo(cx + c * 22f * e, cy)
            lineTo(cx + c * 8f * e, cy)
            lineTo(cx + c * 4f * e, cy + 4f * e)
        }
        drawPath(aile, couleur, style = pinceau)
    }
    drawCircle(couleur, 1.8f * e, tr.centre)
}

/**
 * Cadran à aiguille sur un balayage de 270°.
 *
 * Si [autourDeGauche], la fraction va de −1 à 1 et 0 pointe à gauche (le vario),
 * sinon elle va de 0 à 1 en partant du bas à gauche (l'altimètre).
 */
private fun DrawScope.cadranAiguille(
    fraction: Float?,
    texte: String?,
    autourDeGauche: Boolean,
) {
    val tr = cadran()
    val e = tr.echelle
    val cx = tr.centre.x
    val cy = tr.centre.y
    val r = tr.rayon
    face(tr) {
        // angleDeg gives −135° at f = 0, 0° (top) at f = 0.5 and +135° at f = 1. Subtracting 90°
        // converts this to the canvas convention, measured from +x with y pointing down. That puts
        // f = 0 at the bottom left.
        val debut = -135f
        val amplitude = 270f
        /** Angle (°, en sens horaire depuis le haut) d'une fraction-aiguille. */
        fun angleDeg(f: Float): Float = debut + f * amplitude
        val graduations = 9
        for (i in 0 until graduations) {
            val a = if (autourDeGauche) {
                // 0 à gauche, ±135° de part et d'autre.
                val x = (i - 4) / 4f
                PI.toFloat() + x * (3f * PI.toFloat() / 4f)
            } else {
                Math.toRadians(angleDeg(i.toFloat() / (graduations - 1)).toDouble() - 90).toFloat()
            }
            // Ticks at odd and even indices start at 7 and 11 units from the rim, so their lengths
            // alternate. In vario mode the zero tick is at an even index.
            val majeure = i % 2 == 1
            val a0 = r - (if (majeure) 7f else 11f) * e
            val a1 = r - 4f * e
            drawLine(
                if (autourDeGauche && i == 4) TRAIT_ZERO else TRAIT,
                Offset(cx + cos(a) * a0, cy + sin(a) * a0),
                Offset(cx + cos(a) * a1, cy + sin(a) * a1),
                strokeWidth = 1f * e,
            )
        }
        if (fraction != null) {
            val angle = if (autourDeGauche) {
                // Out-of-range fractions are clamped, so the needle stops at the end of the sweep
                // instead of wrapping around.
                val x = fraction.coerceIn(-1f, 1f)
                PI.toFloat() + x * (3f * PI.toFloat() / 4f)
            } else {
                Math.toRadians(angleDeg(fraction.coerceIn(0f, 1f)).toDouble() - 90).toFloat()
            }
            drawLine(
                AIGUILLE, tr.centre,
                Offset(cx + cos(angle) * (r - 12f * e), cy + sin(angle) * (r - 12f * e)),
                strokeWidth = 2.2f * e, cap = StrokeCap.Round,
            )
            // The orange tip is drawn over the outer part of the shaft, from r − 20 to r − 12
            // units.
            drawLine(
                POINTE,
                Offset(cx + cos(angle) * (r - 20f * e), cy + sin(angle) * (r - 20f * e)),
                Offset(cx + cos(angle) * (r - 12f * e), cy + sin(angle) * (r - 12f * e)),
                strokeWidth = 2.6f * e, cap = StrokeCap.Round,
            )
        }
        if (texte != null) {
            texteMono(texte, cx, cy + r * 0.55f, 9f * e, CHIFFRES, false)
        }
        drawCircle(TRAIT, 3f * e, tr.centre)
    }
    lunette(tr)
}

/** Compas directionnel : la rose tourne avec le cap, la maquette fixe l'avant. */
private fun DrawScope.compas(cap: Float?) {
    val tr = cadran()
    val e = tr.echelle
    val cx = tr.centre.x
    val cy = tr.centre.y
    val r = tr.rayon
    val allume = cap != null
    face(tr) {
        // Rotating by −cap brings the current heading to the top. With no cap the rose stays at 0
        // and is drawn in ETEINT.
        withTransform({ rotate(-(cap ?: 0f), tr.centre) }) {
            val points = listOf("N", "E", "S", "O")
            for (i in 0 until 12) {
                // i = 0 gives −90°, which is the top (N). i = 3, 6 and 9 give east, south and
                // west, which is why points[i / 3] lines up with them.
                val a = (i * 30f - 90f) * (PI.toFloat() / 180f)
                val majeur = i % 3 == 0
                val a0 = r - (if (majeur) 12f else 8f) * e
                val a1 = r - 4f * e
                drawLine(
                    if (!allume) ETEINT else if (majeur) ROSE_MAJEUR else TRAIT,
                    Offset(cx + cos(a) * a0, cy + sin(a) * a0),
                    Offset(cx + cos(a) * a1, cy + sin(a) * a1),
                    strokeWidth = (if (majeur) 1.6f else 1f) * e,
                )
                if (majeur) {
                    val lettre = points[i / 3]
                    val x = cx + cos(a) * (r - 20f * e)
                    val y = cy + sin(a) * (r - 20f * e)
                    // texteMono places text on a baseline, so the 3.5-unit drop roughly centres
                    // each letter on its point. The letters are drawn inside the rotation and turn
                    // with the rose.
                    texteMono(lettre, x, y + 3.5f * e, 10f * e, if (!allume) ETEINT else if (lettre == "N") NORD else ROSE_LETTRE, true)
                }
            }
        }
        // Référence de route : le trait fixe en haut de la face.
        if (allume) {
            // This mark is outside the rotation, so it always shows the heading at the top.
            drawLine(MAQUETTE, Offset(cx, cy - r + 2f * e), Offset(cx, cy - r + 12f * e), strokeWidth = 2f * e)
            drawCircle(MAQUETTE, 1.8f * e, tr.centre)
        }
    }
    lunette(tr)
}

/**
 * Texte à chasse fixe tracé sur le canevas natif, centré horizontalement sur x,
 * posé sur la ligne de base y.
 */
private fun DrawScope.texteMono(
    texte: String, x: Float, y: Float, taille: Float, couleur: Color, gras: Boolean,
) {
    // A new Paint is built on every call. taille is already in pixels, since callers pass a
    // multiple of echelle.
    val peinture = android.graphics.Paint().apply {
        isAntiAlias = true
        color = couleur.toArgb()
        textSize = taille
        textAlign = android.graphics.Paint.Align.CENTER
        typeface = Typeface.MONOSPACE
        isFakeBoldText = gras
    }
    drawContext.canvas.nativeCanvas.drawText(texte, x, y, peinture)
}

package fr.nortano.androidcleaner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.nortano.androidcleaner.audit.LibellesFrancais
import fr.nortano.androidcleaner.audit.ResumeApplications

/** Rangée d'instruments : jauges réparties en SpaceEvenly, alignées en bas. */
@Composable
fun RangeeJauges(
    modifier: Modifier = Modifier,
    contenu: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Bottom,
        content = contenu
    )
}

/**
 * Les six compteurs d'une application, sur le fond des tuiles. Le volume envoyé est
 * mesuré en Mio, avec son libellé tiré de LibellesFrancais.
 */
@Composable
fun JaugesApplication(
    resume: ResumeApplications.Resume,
    modifier: Modifier = Modifier,
    largeur: Dp = 168.dp,
    hauteur: Dp = 104.dp
) {
    // One mebibyte is 1,048,576 bytes, so 52,428,800 bytes divide to 50f, the top of the "Envoyé"
    // scale.
    val mio = 1024f * 1024f
    // Clip comes before background so the fill takes the rounded corners, and padding after
    // background stays inside the tile.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(FOND_TUILE)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        RangeeJauges {
            Compteur("Surveiller", resume.capaciteSurveillance.toFloat(), 10f, largeur = largeur, hauteur = hauteur)
            Compteur("Sensibles", resume.droitsSensiblesAccordes.toFloat(), 8f, largeur = largeur, hauteur = hauteur)
            // A null share passes through as null, and the scale runs to 100.
            Compteur("Obtenus", resume.partAccordee?.toFloat(), 100f, unite = "%", largeur = largeur, hauteur = hauteur)
        }
        RangeeJauges {
            // The needle gets mebibytes while the readout formats the raw byte count, and a null
            // byte count leaves both null.
            Compteur(
                "Envoyé",
                resume.octetsEmis?.let { it / mio },
                50f,
                texteValeur = resume.octetsEmis?.let { LibellesFrancais.volume(it) },
                largeur = largeur,
                hauteur = hauteur
            )
            Compteur("Sortant", resume.partSortante?.toFloat(), 100f, unite = "%", largeur = largeur, hauteur = hauteur)
            // Days without opening are shown on a 30-day scale.
            Compteur("Sommeil", resume.joursSansOuverture?.toFloat(), 30f, unite = "j", largeur = largeur, hauteur = hauteur)
        }
    }
}

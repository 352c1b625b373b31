/*
 * Renders a titled list of horizontal bars in Compose, with a label-and-value row above a grey
 * track for each BarreGraphe. Each bar's fill width is its valeur divided by the largest valeur in
 * the list, so the largest bar spans the whole track. Entries flagged souligne get a bold label
 * and a red fill instead of blue. An empty list shows messageVide instead of bars.
 */
package fr.nortano.androidcleaner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Graphe en barres simple affiché en liste. */
@Composable
fun GrapheBarres(
    titre: String,
    barres: List<BarreGraphe>,
    modifier: Modifier = Modifier,
    messageVide: String = "Aucune donnée à afficher.",
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(titre, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        if (barres.isEmpty()) {
            Text(messageVide, style = MaterialTheme.typography.bodySmall)
        } else {
            // The maximum is floored at 1 so the ratio below never divides by zero. If every
            // valeur is 0, the maximum becomes 1 and every fill is 0 wide.
            val valeurMax = barres.maxOf { it.valeur }.coerceAtLeast(1L)
            barres.forEach { barre ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weight with fill set to false lets a long label shrink and ellipsize,
                        // which keeps the value text on the right visible without stretching short
                        // labels.
                        Text(
                            text = barre.libelle,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, false),
                            fontWeight = if (barre.souligne) FontWeight.Bold else FontWeight.Normal,
                        )
                        Text(
                            text = barre.valeurAffichee,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(start = 8.dp),
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // The full-width grey track; the coloured fill box is drawn over it from the
                    // top-start corner.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(10.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color(0xFFE0E0E0)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The ratio is clamped to the range 0 to 1, so a negative valeur draws no
                        // fill. For example, valeur 25 with a maximum of 100 fills a quarter of
                        // the track, and valeur -5 gives -0.05, which is clamped to 0.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth((barre.valeur.toFloat() / valeurMax).coerceIn(0f, 1f))
                                .height(10.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(if (barre.souligne) Color(0xFFB3261E) else Color(0xFF3F51B5)),
                        )
                    }
                }
            }
        }
    }
}

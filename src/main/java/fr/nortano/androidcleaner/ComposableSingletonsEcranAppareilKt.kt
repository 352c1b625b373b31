/*
 * Keeps the fixed, text-only blocks of the device screen as composable lambdas with a
 * LazyItemScope receiver, so each can be handed to a lazy list as an item body. None of them takes
 * parameters or reads state, so what they show depends only on the current MaterialTheme
 * typography.
 */
package fr.nortano.androidcleaner

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsEcranAppareilKt {
    internal var enTete: @Composable LazyItemScope.() -> Unit = @Composable {
        // The leading 16 dp spacer keeps the title clear of the top edge of the list.
        Spacer(modifier = Modifier.height(16.dp))
        Text("Appareil", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("Ce que la tablette dit d'elle-m\u00eame. En vert : les valeurs vivantes.", style = MaterialTheme.typography.bodyMedium)
    }

    internal var aucunCapteur: @Composable LazyItemScope.() -> Unit = @Composable {
        Text("Android ne d\u00e9clare aucun capteur sur cet appareil.")
    }

    internal var piedDePage: @Composable LazyItemScope.() -> Unit = @Composable {
        // The divider's 8 dp top padding separates this closing note from the entries above it,
        // and the trailing 20 dp spacer leaves room at the end of the list.
        HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
        Text("Tout ce qui est affich\u00e9 ici est lu sans autorisation particuli\u00e8re. Les capteurs soumis \u00e0 une permission (pas, fr\u00e9quence cardiaque) restent list\u00e9s, mais leur valeur n'est pas demand\u00e9e.", style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.height(20.dp))
    }
}

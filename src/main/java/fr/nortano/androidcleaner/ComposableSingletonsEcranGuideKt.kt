/*
 * Holds two fixed items for the guide screen's lazy list: a fallback message and a closing spacer.
 * Both are stateless, so they can be reused as they are on every composition.
 */
package fr.nortano.androidcleaner

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsEcranGuideKt {
    internal var guideIntrouvable: @Composable LazyItemScope.() -> Unit = @Composable {
        Text("Le guide est introuvable dans cette version de l'application.")
    }

    internal var espaceFinal: @Composable LazyItemScope.() -> Unit = @Composable {
        // Gives the last item of the list 24 dp of space below it.
        Spacer(modifier = Modifier.height(24.dp))
    }
}

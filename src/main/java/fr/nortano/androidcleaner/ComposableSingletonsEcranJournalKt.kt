/*
 * Keeps the constant labels of the log screen as composable lambdas. Two have no receiver,
 * matching the shape of text-field label and placeholder slots. One has a RowScope receiver,
 * matching button content. The last is a spacer for the end of a lazy list.
 */
package fr.nortano.androidcleaner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsEcranJournalKt {
    internal var libelleFiltre: @Composable () -> Unit = @Composable {
        Text("Filtre")
    }

    internal var indicationFiltre: @Composable () -> Unit = @Composable {
        Text("nom de domaine, adresse, port, application\u2026")
    }

    internal var libelleEffacer: @Composable RowScope.() -> Unit = @Composable {
        Text("Effacer")
    }

    internal var espaceFinal: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(modifier = Modifier.height(12.dp))
    }
}

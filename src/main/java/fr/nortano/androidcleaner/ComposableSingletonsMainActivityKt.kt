/*
 * Holds the fixed composable pieces of the main screen and the chain that builds the app's root.
 * racine applies MaterialTheme, whose content is a full-size Surface, whose content in turn calls
 * EcranPrincipal. Each level reads the next one through this object's properties at composition
 * time, so reassigning one property changes what later compositions of the root show. The
 * remaining lambdas are stateless list items and RowScope button labels, including a progress row
 * and a note on the limits of the audit.
 */
package fr.nortano.androidcleaner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMainActivityKt {
    internal var contenuSurface: @Composable () -> Unit = @Composable {
        // This is the innermost level of the root chain. No arguments are passed, so nothing
        // EcranPrincipal displays comes from this chain.
        EcranPrincipal()
    }

    internal var contenuTheme: @Composable () -> Unit = @Composable {
        Surface(modifier = Modifier.fillMaxSize(), content = ComposableSingletonsMainActivityKt.contenuSurface)
    }

    internal var racine: @Composable () -> Unit = @Composable {
        // lightColorScheme() with no arguments gives the stock Material 3 light palette. No dark
        // scheme is chosen here, so the app stays light whatever the system setting is.
        MaterialTheme(colorScheme = lightColorScheme(), content = ComposableSingletonsMainActivityKt.contenuTheme)
    }

    internal var enTete: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(modifier = Modifier.height(16.dp))
        Text("Sentinelle Android", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("Audit anti-espion local et en lecture seule", style = MaterialTheme.typography.bodyMedium)
    }

    internal var libelleAnalyser: @Composable RowScope.() -> Unit = @Composable {
        Text("Analyser le t\u00e9l\u00e9phone")
    }

    internal var analyseEnCours: @Composable LazyItemScope.() -> Unit = @Composable {
        // The 12 dp spacing keeps the spinner and its text apart, and vertical centering lines the
        // text up with the middle of the indicator.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator()
            Text("Analyse en cours\u2026")
        }
    }

    internal var accesSysteme: @Composable LazyItemScope.() -> Unit = @Composable {
        // Wraps AccesSysteme as a list item so it can sit among the results like the other blocks.
        AccesSysteme()
    }

    internal var aucunSignal: @Composable LazyItemScope.() -> Unit = @Composable {
        Text("Aucun signal relev\u00e9 par les contr\u00f4les disponibles.")
    }

    internal var limites: @Composable LazyItemScope.() -> Unit = @Composable {
        HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
        Text("Limites : le bac \u00e0 sable Android ne permet pas d\u2019analyser le code des autres apps ; ces r\u00e9sultats reposent sur des signaux. Sur un t\u00e9l\u00e9phone root\u00e9, le verdict est d\u00e9grad\u00e9. Les espions gouvernementaux (Pegasus et similaires) exigent une analyse forensique et sont hors p\u00e9rim\u00e8tre. Retirer un stalkerware peut alerter la personne qui l\u2019a pos\u00e9 : en France, contactez d\u2019abord le 3919 avant tout conseil de suppression.", style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.height(20.dp))
    }

    internal var libelleJournalAcces: @Composable RowScope.() -> Unit = @Composable {
        Text("Journal des acc\u00e8s")
    }

    internal var libelleAccesUsage: @Composable RowScope.() -> Unit = @Composable {
        Text("Acc\u00e8s aux donn\u00e9es d'utilisation")
    }

    internal var libelleFermer: @Composable RowScope.() -> Unit = @Composable {
        Text("Fermer")
    }
}

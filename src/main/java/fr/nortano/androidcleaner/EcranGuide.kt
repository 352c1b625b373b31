/*
 * Turns a markdown guide bundled in the assets into a scrolling help screen. analyserGuide
 * classifies each trimmed, non-blank line as a heading, bullet or paragraph, and enGras turns
 * paired double-asterisk markers into bold spans. EcranGuide reads the asset and the app version
 * once per composition, falling back to an empty text or "inconnue" on failure. It then lays out a
 * header, an error card when no block was parsed, one Text per block and a closing note.
 */
package fr.nortano.androidcleaner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

// Écran « Guide » : notice d'utilisation rendue à partir du fichier `guide.md` des assets.

/**
 * Découpe `guide.md` en blocs : titres `##`, puces `-`, paragraphes. Les lignes vides sont
 * ignorées.
 */
fun analyserGuide(markdown: String): List<BlocGuide> = markdown
    .lineSequence()
    .map { it.trim() }
    .filter { it.isNotEmpty() }
    .map { ligne ->
        when {
            // Lines are already trimmed, so indented headings still match, but the space is
            // required: "##Title" and "### Sub" fall through to paragraphs. The second trim drops
            // extra spaces, so "##   Setup" gives "Setup".
            ligne.startsWith("## ") -> BlocGuide.Titre(ligne.removePrefix("## ").trim())
            // As with headings, "-item" or "* item" without the exact dash-space prefix stays a
            // paragraph.
            ligne.startsWith("- ") -> BlocGuide.Puce(ligne.removePrefix("- ").trim())
            else -> BlocGuide.Paragraphe(ligne)
        }
    }
    .toList()

/**
 * Gras inline minimal : « **…** » rendu en gras, le reste tel quel. Un « ** » sans
 * fermeture est laissé en clair.
 */
fun enGras(texte: String): AnnotatedString = buildAnnotatedString {
    // Each pass emits the text before the next marker pair, bolds what lies between, and keeps the
    // rest. For "a **b** c **d" it emits "a ", then bold "b", then " c **d" as plain text because
    // the last marker has no partner.
    var reste = texte
    while (true) {
        val debut = reste.indexOf("**")
        // The search for the closing marker starts after the opening one, so "****" pairs as an
        // empty bold span instead of matching itself.
        val fin = if (debut < 0) -1 else reste.indexOf("**", debut + 2)
        if (debut < 0 || fin < 0) {
            append(reste)
            return@buildAnnotatedString
        }
        append(reste.substring(0, debut))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(reste.substring(debut + 2, fin)) }
        // fin + 2 is always past the consumed part, so the string shrinks each pass and the loop
        // ends.
        reste = reste.substring(fin + 2)
    }
}

@Composable
fun EcranGuide() {
    val context = LocalContext.current
    // remember has no keys, so the asset is read synchronously only on first composition and kept
    // across recompositions.
    val blocs = remember {
        // A missing or unreadable asset becomes an empty string, which parses to no blocks and
        // triggers the error card below.
        val markdown = runCatching {
            context.assets.open("guide.md").bufferedReader().use { it.readText() }
        }.getOrDefault("")
        analyserGuide(markdown)
    }
    val version = remember {
        runCatching {
            // versionName can be null, so the elvis fallback covers both a thrown exception and a
            // null value.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "inconnue"
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Spacer(Modifier.height(16.dp))
            Text("Guide", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Text("NortanoTune Android — version $version", style = MaterialTheme.typography.bodyMedium)
        }

        // An asset holding only blank lines also parses to an empty list and shows this same
        // message.
        if (blocs.isEmpty()) {
            item {
                // Guide vide ou illisible : on le signale au lieu d'afficher un écran vide.
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Text(
                        "Le fichier guide.md n'a pas pu être lu depuis les assets de l'application.",
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
        }

        // Items are keyed by position, and the constant null contentType puts every block kind in
        // one reuse pool.
        items(
            count = blocs.size,
            contentType = { null },
        ) { index ->
            // Rendu par type de bloc ; enGras partout pour que « **…** » soit réellement mis en gras.
            when (val bloc = blocs[index]) {
                is BlocGuide.Titre -> Text(
                    text = enGras(bloc.texte),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(top = 8.dp),
                )
                is BlocGuide.Puce -> Text(
                    text = enGras(bloc.texte),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(start = 8.dp),
                )
                is BlocGuide.Paragraphe -> Text(
                    text = enGras(bloc.texte),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }

        // The closing note repeats the resolved version, so it shows "inconnue" whenever the
        // lookup above failed.
        item {
            Spacer(Modifier.height(16.dp))
            Text(
                "Ce guide décrit l'application Android (v$version). Les réglages de l'application Windows " +
                        "(« applewatch », Flutter) ont des noms différents (par exemple « Performance » là où " +
                        "Android dit « Efficacité », conformément à Apple) et mettent à profit des capacités que " +
                        "Windows a mais qu'Android ne permet pas (Windows peut ouvrir de vraies connexions " +
                        "supplémentaires, partager un flux à plusieurs, et mémoriser une montre trouvée " +
                        "automatiquement pour la prochaine fois). Si une explication ici semble plus pauvre " +
                        "qu'une capture d'écran de l'application Windows, il n'y a pas d'erreur — Androij ne peut " +
                        "pas faire ces choses-là. Se reporter au souci d'origine (utilisateur-exemple/depot-exemple, " +
                        "issue #173) et au commit 561801d pour l'historique de cette distinction.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Bottom spacing so the last line does not sit against the screen edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}

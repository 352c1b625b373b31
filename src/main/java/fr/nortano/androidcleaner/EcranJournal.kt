/*
 * Compose screen that shows the live packet log, lets the user start or stop the local VPN
 * capture, and filters and auto-scrolls the list. State comes from EtatJournalVpn: the actif,
 * erreur and dns flows are collected as Compose state, and each emission of versionJournal, while
 * the screen is resumed, rebuilds an Instantane from journal.instantane with the current filter.
 * That snapshot feeds the two counters, the notice about dropped lines and the LazyColumn.
 * Starting the capture goes through VpnService.prepare first, so ServiceJournal is only started
 * once the system has the user's consent.
 */
package fr.nortano.androidcleaner

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import fr.nortano.androidcleaner.journal.EtatJournalVpn
import fr.nortano.androidcleaner.journal.Formatage
import fr.nortano.androidcleaner.journal.Instantane
import fr.nortano.androidcleaner.journal.ServiceJournal
import fr.nortano.androidcleaner.journal.messageListeVide
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.flow.collectLatest

/**
 * Journal live de tous les paquets, segmentés entrant/sortant, rattachés à l'application
 * qui les émet.
 */
@Composable
fun EcranJournal() {
    val contexte = LocalContext.current
    // collectAsState recomposes the screen whenever one of these flows changes, so the card and
    // the counters follow the service without polling.
    val actif by EtatJournalVpn.actif.collectAsState()
    val erreur by EtatJournalVpn.erreur.collectAsState()
    val dns by EtatJournalVpn.dns.collectAsState()
    var filtre by remember { mutableStateOf("") }
    var defilementAuto by remember { mutableStateOf(true) }
    // The first snapshot is read once, unfiltered, so the list has content before the lifecycle
    // effect below runs; after that only the effect replaces it.
    var instantane by remember { mutableStateOf(EtatJournalVpn.journal.instantane()) }
    val etatListe = rememberLazyListState()

    // Nouvelle ligne = saut au bas, tant que le suivi est activé.
    LaunchedEffect(instantane.lignes.size, defilementAuto) {
        // The effect is keyed on the line count and the toggle, so a new snapshot with the same
        // number of lines does not scroll again. Example: going from 40 to 41 lines scrolls to
        // index 40; turning "Suivre" back on scrolls at once.
        if (defilementAuto && instantane.lignes.isNotEmpty()) {
            etatListe.scrollToItem(instantane.lignes.size - 1)
        }
    }

    // Android demande le consentement VPN ; le service démarre s'il est accordé.
    val demandeConsentement = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { resultat ->
        if (resultat.resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK starts the service; if the user refuses, nothing happens and the
            // capture stays inactive with no message.
            contexte.startService(ServiceJournal.intentionDemarrer(contexte))
        }
    }

    // VpnService.prepare returns an Intent when consent is still needed and null when it was
    // already granted, which picks between the two branches.
    val activer: () -> Unit = {
        val consentement = VpnService.prepare(contexte)
        if (consentement != null) {
            demandeConsentement.launch(consentement)
        } else {
            // Consentement déjà donné plus tôt : on ne remontre pas la boîte pour rien.
            contexte.startService(ServiceJournal.intentionDemarrer(contexte))
        }
    }
    // Stopping is sent as an intent to the same service, through startService, rather than by
    // stopping it from here.
    val desactiver: () -> Unit = {
        contexte.startService(ServiceJournal.intentionArreter(contexte))
    }

    // Rafraîchit l'instantané avec le filtre courant tant que l'écran est au premier plan.
    val cycleDeVie = LocalLifecycleOwner.current.lifecycle
    // Keying on filtre cancels and relaunches the collection on every keystroke, so the next
    // rebuild uses the new text. repeatOnLifecycle stops collecting when the screen leaves RESUMED
    // and restarts it on return. collectLatest drops a rebuild still running when a newer version
    // arrives.
    LaunchedEffect(cycleDeVie, filtre) {
        cycleDeVie.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            EtatJournalVpn.versionJournal.collectLatest {
                instantane = EtatJournalVpn.journal.instantane(filtre = filtre)
            }
        }
    }

    // Top to bottom: title, explanation, capture card, counters, filter row, optional overflow
    // notice, then the list, which takes the remaining height.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Journal",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Tous les paquets qui entrent ou sortent, avec l'application qui les émet. " +
                "En vert : les compteurs vivants.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))

        // Both callbacks are passed; the card chooses one from actif, so this screen holds no
        // separate button state.
        CarteCapture(actif, erreur, dns, activer, desactiver)
        Spacer(Modifier.height(12.dp))
        // Counters read the current snapshot, which is filtered, and turn green only while the
        // capture is active.
        Compteurs(instantane, actif)
        Spacer(Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Editing the filter changes filtre, which restarts the refresh effect above.
            OutlinedTextField(
                value = filtre,
                onValueChange = { filtre = it },
                modifier = Modifier.weight(1f),
                label = { Text("Filtrer") },
                placeholder = { Text("app, cible, port, protocole…") },
                singleLine = true
            )
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Switch(checked = defilementAuto, onCheckedChange = { defilementAuto = it })
                Text("Suivre", style = MaterialTheme.typography.labelSmall)
            }
            // The displayed snapshot is only replaced when versionJournal emits, so what the list
            // shows after clearing depends on that emission.
            TextButton(onClick = { EtatJournalVpn.journal.vider() }) {
                Text("Vider")
            }
        }

        Spacer(Modifier.height(8.dp))
        // Shown only when the snapshot reports dropped lines; the 5 000 in the text is a fixed
        // literal and is not read from the journal.
        if (instantane.ecrasees > 0L) {
            Text(
                text = "${instantane.ecrasees} ligne(s) les plus anciennes ont été écartées " +
                    ": le journal garde les 5 000 dernières.",
                style = MaterialTheme.typography.bodySmall
            )
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(12.dp))
                .background(FOND_TUILE)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            state = etatListe
        ) {
            // messageListeVide gets the capture state, the shown and total line counts and the
            // filter; when it returns a message, the message is added as an extra first item
            // before the log lines.
            messageListeVide(
                actif = actif,
                lignesAffichees = instantane.lignes.size,
                lignesTotales = instantane.total,
                filtre = filtre
            )?.let { message ->
                item {
                    Text(
                        text = message,
                        color = Color(0xFFBDBDBD),
                        fontFamily = FontFamily.Monospace,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(8.dp)
                    )
                }
            }
            // The index is ignored; each entry is drawn by the private LigneJournal below.
            itemsIndexed(instantane.lignes) { _, entree ->
                LigneJournal(entree)
            }
            // A trailing spacer keeps the last line off the clipped, rounded bottom edge.
            item {
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/** Une ligne du journal, en chasse fixe, lisible sur le fond sombre de la liste. */
@Composable
private fun LigneJournal(entree: fr.nortano.androidcleaner.journal.LigneJournal) {
    // The entry's own texte() gives the whole line; fixed-width font keeps the columns aligned on
    // the dark FOND_TUILE background.
    Text(
        text = entree.texte(),
        color = Color(0xFFE0E0E0),
        fontFamily = FontFamily.Monospace,
        fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
    )
}

/**
 * Stateless card: it shows the capture status and a single toggle button. The DNS line is shown
 * only while the capture is active and dns is non-null. Any non-null error is shown whatever actif
 * is.
 */
@Composable
private fun CarteCapture(
    actif: Boolean,
    erreur: String?,
    dns: String?,
    activer: () -> Unit,
    desactiver: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Capture", fontWeight = FontWeight.Bold)
                    Text(
                        text = if (actif) "Active — VPN local établi" else "Inactive",
                        color = if (actif) VERT_LIVE else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Medium
                    )
                }
                // One button serves both actions: actif decides the callback and the label
                // together, so they cannot disagree.
                Button(onClick = if (actif) desactiver else activer) {
                    Text(if (actif) "Désactiver" else "Activer")
                }
            }
            Text(
                text = "La capture passe par un VPN local : le trafic est lu ici puis relayé " +
                    "vers sa destination réelle, la tablette garde internet. " +
                    "Le journal reste sur la tablette : rien n'est envoyé ailleurs. " +
                    "Android affiche son icône de clé tant qu'elle est active.",
                style = MaterialTheme.typography.bodySmall
            )
            if (actif && dns != null) {
                Text(text = dns, style = MaterialTheme.typography.bodySmall)
            }
            if (erreur != null) {
                Text(
                    text = erreur,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

/**
 * Two counter cards, outgoing then incoming, each given weight(1f) so they share the row width
 * equally.
 */
@Composable
private fun Compteurs(instantane: Instantane, actif: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Compteur("Sortant", instantane.paquetsSortants, instantane.octetsSortants, actif, Modifier.weight(1f))
        Compteur("Entrant", instantane.paquetsEntrants, instantane.octetsEntrants, actif, Modifier.weight(1f))
    }
}

/**
 * One counter card: title, packet count and byte volume formatted by Formatage.volume. Both
 * figures use VERT_LIVE only while vivant is true; otherwise they use the normal onSurface colour.
 */
@Composable
private fun Compteur(titre: String, paquets: Long, octets: Long, vivant: Boolean, modifier: Modifier) {
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.padding(12.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(text = titre, style = MaterialTheme.typography.labelMedium)
            Text(
                text = "$paquets paquets",
                color = if (vivant) VERT_LIVE else MaterialTheme.colorScheme.onSurface,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = Formatage.volume(octets),
                color = if (vivant) VERT_LIVE else MaterialTheme.colorScheme.onSurface,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}

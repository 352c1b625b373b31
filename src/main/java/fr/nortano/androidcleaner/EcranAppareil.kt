/*
 * Builds the "Appareil" screen, which shows memory, storage, SIM, a flight-deck card and one card
 * per sensor in a single lazy list. Memory, SIM and the sorted sensor catalogue are read once when
 * the screen first composes. Live readings come from a `Capteurs` subscription that is opened on
 * ON_RESUME and closed on ON_PAUSE or disposal. Each reading is written into a snapshot map keyed
 * by sensor identifier, so the sensor cards and the flight-deck card recompose as values arrive.
 * `texteLecture` and `ordonnerPourAffichage` hold the display rules, and `explicationSources`
 * turns the chosen flight-instrument sources into text.
 */
package fr.nortano.androidcleaner

import android.content.pm.PackageManager
import android.os.Build
import android.view.Surface
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import fr.nortano.androidcleaner.audit.LibellesFrancais
import fr.nortano.androidcleaner.materiel.Capteurs
import fr.nortano.androidcleaner.materiel.CarteSim
import fr.nortano.androidcleaner.materiel.Memoire
import fr.nortano.androidcleaner.materiel.PosteDeVol

/** Couleur des mesures en direct. */
val VERT_LIVE = Color(0xFF187A38)

/**
 * Écran « Appareil » : mémoire, stockage, carte SIM et capteurs lus en direct.
 *
 * Les capteurs ne sont écoutés que pendant que l'écran est au premier plan (entre ON_RESUME
 * et ON_PAUSE).
 */
@Composable
fun EcranAppareil() {
    val contexte = LocalContext.current.applicationContext
    // `remember` has no key here, so memory and SIM figures are captured at first composition and
    // are not refreshed while the screen stays composed.
    val memoire = remember { Memoire.lire(contexte) }
    val sim = remember { CarteSim.lire(contexte) }
    // The catalogue is sorted once; the same list orders the sensor items and keys the listening
    // effect, so a new list instance restarts the subscription.
    val catalogue = remember { ordonnerPourAffichage(Capteurs.lister(contexte)) }

    // Dernière lecture de chaque capteur, par identifiant.
    val mesures = remember { mutableStateMapOf<String, Capteurs.Lecture>() }
    // Identifiers of sensors whose stream the subscription reports as refused; it is replaced
    // wholesale each time a subscription opens.
    var refuses by remember { mutableStateOf(setOf<String>()) }

    val cycleDeVie = LocalLifecycleOwner.current.lifecycle
    // Restarts when the lifecycle or the catalogue changes: the old observer and subscription are
    // disposed before new ones are set up.
    DisposableEffect(cycleDeVie, catalogue) {
        var abonnement: Capteurs.Abonnement? = null
        fun ouvrir() {
            // The null guard makes `ouvrir` a no-op when already subscribed, so ON_RESUME arriving
            // after the explicit call below cannot open a second subscription.
            if (abonnement == null) {
                // Each callback writes into the snapshot map, which triggers recomposition of
                // whatever reads that identifier.
                abonnement = Capteurs.ecouter(contexte, catalogue) { identifiant, lecture -> mesures[identifiant] = lecture }
                // `orEmpty` turns a missing set into an empty one, so no sensor is marked refused
                // in that case.
                refuses = abonnement?.refuses.orEmpty()
            }
        }
        fun fermer() {
            // Closing then nulling keeps `fermer` idempotent; ON_PAUSE followed by disposal closes
            // only once.
            abonnement?.fermer()
            abonnement = null
        }
        val observateur = LifecycleEventObserver { _, evenement ->
            when (evenement) {
                Lifecycle.Event.ON_RESUME -> ouvrir()
                Lifecycle.Event.ON_PAUSE -> fermer()
                else -> Unit
            }
        }
        cycleDeVie.addObserver(observateur)
        // Covers the case where the effect starts while the screen is already resumed, so
        // listening does not wait for the next ON_RESUME.
        if (cycleDeVie.currentState.isAtLeast(Lifecycle.State.RESUMED)) ouvrir()
        // Removing the observer before closing ensures no later lifecycle event reopens a
        // subscription after disposal.
        onDispose {
            cycleDeVie.removeObserver(observateur)
            fermer()
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("État de l'appareil", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(
                "Lu ici, sur cet appareil. L'application ne lit pas non plus la position " +
                    "(elle n'en a pas la permission et n'y a pas droit de toute façon) : quand un " +
                    "capteur de position est présent, il est seulement listé.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        item { CarteMemoire(memoire) }
        item { CarteSimCarte(sim) }

        item {
            // Counts vendor-proprietary sensors for the summary sentence, e.g. 12 sensors of which
            // 3 proprietary.
            val proprietaires = catalogue.count { it.proprietaireConstructeur }
            Text("Capteurs", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            Text(
                "${catalogue.size} capteur(s) déclaré(s) par Android, dont $proprietaires " +
                    "propriétaire(s) du constructeur. La valeur est lue cinq fois par seconde ; " +
                    "un capteur « sur changement » ne parle que quand sa mesure bouge.",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        item { CartePosteDeVol(catalogue, mesures) }

        // The placeholder card is only added for an empty catalogue; the `items` call below then
        // contributes nothing.
        if (catalogue.isEmpty()) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Text(
                        "Aucun capteur détecté sur cet appareil.",
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
        }

        // Identifiers serve as item keys, so they must be unique within the catalogue or the lazy
        // list rejects them.
        items(catalogue.size, key = { catalogue[it].identifiant }) { indice ->
            val capteur = catalogue[indice]
            // Reading the map entry here ties recomposition of this item to its own sensor's
            // readings.
            CarteCapteur(capteur, mesures[capteur.identifiant], capteur.identifiant in refuses)
        }

        // Listed after all present sensors, including when the catalogue is empty.
        item { CarteCapteursAbsents(catalogue) }

        item {
            Text(
                "Aucun relevé n'est envoyé nulle part : ces valeurs restent sur l'appareil.",
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(bottom = 12.dp),
            )
        }
    }
}

/** Mémoire vive et stockage, avec le seuil bas posé par Android. */
@Composable
private fun CarteMemoire(memoire: Memoire.InfoMemoire) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Mémoire", fontWeight = FontWeight.Bold)

            // Both gauges use a 0–100 scale, so the percentages are passed as-is.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(FOND_TUILE)
                    .padding(vertical = 10.dp, horizontal = 6.dp),
            ) {
                RangeeJauges {
                    Compteur(
                        etiquette = "RAM utilisée",
                        valeur = memoire.ramUtiliseePourcent.toFloat(),
                        max = 100f,
                        unite = "%",
                    )
                    Compteur(
                        etiquette = "Stockage utilisé",
                        valeur = memoire.stockageUtilisePourcent.toFloat(),
                        max = 100f,
                        unite = "%",
                    )
                }
            }

            LigneValeur("RAM totale", LibellesFrancais.volume(memoire.ramTotale))
            LigneValeur("RAM disponible", LibellesFrancais.volume(memoire.ramDisponible))
            LigneValeur("Seuil bas d'Android", LibellesFrancais.volume(memoire.seuilPression))
            // The warning colour is set only under memory pressure; `null` makes `LigneValeur`
            // fall back to the theme's onSurface colour.
            LigneValeur(
                "Pression mémoire",
                if (memoire.ramSousPression) "oui — Android ferme des applications" else "non",
                couleur = if (memoire.ramSousPression) Color(0xFFB3261E) else null,
            )

            HorizontalDivider()
            LigneValeur("Stockage interne", LibellesFrancais.volume(memoire.stockageTotal))
            LigneValeur("Stockage libre", LibellesFrancais.volume(memoire.stockageLibre))
            LigneValeur(
                "Occupé par cette application",
                LibellesFrancais.volume(memoire.stockageAppli),
            )
        }
    }
}

/** Carte SIM : ce que le système expose de l'abonnement et du matériel. */
@Composable
private fun CarteSimCarte(sim: CarteSim.InfoSim) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Carte SIM", fontWeight = FontWeight.Bold)
            Text(sim.etatLisible)
            // Operator and network rows are hidden only when there is no SIM module; any other
            // state shows them, with a dash for each missing value.
            if (sim.etat != CarteSim.EtatSim.PAS_DE_MODULE) {
                LigneValeur("Opérateur de la carte", sim.operateurSim ?: "—")
                LigneValeur("Réseau actuel", sim.operateurReseau ?: "—")
                LigneValeur("Pays de la carte", sim.paysSim ?: "—")
                LigneValeur("Code opérateur (MCC/MNC)", sim.codeOperateurSim ?: "—")
                LigneValeur("Type de téléphonie", sim.typeTelephone)
            }
            // Airplane mode and NFC are shown in every SIM state, including when there is no
            // module.
            LigneValeur("Mode avion", if (sim.modeAvion) "activé" else "désactivé")
            LigneValeur("NFC", if (sim.nfcPresent) "présent" else "absent")
        }
    }
}

/**
 * Les capteurs COURANTS qu'Android ne déclare PAS ici. Leur absence est un choix du fabricant,
 * pas une panne. Le GPS, lui, n'est pas un capteur côté Android : sa feature système suffit.
 */
@Composable
private fun CarteCapteursAbsents(catalogue: List<Capteurs.Capteur>) {
    val contexte = LocalContext.current
    // Recomputed only when the catalogue changes; `Capteurs.absents` receives the Android type of
    // each declared sensor.
    val absents = remember(catalogue) {
        Capteurs.absents(catalogue.map { it.typeAndroid })
    }
    // Queried once for this card's lifetime; GPS is checked as a system feature because it is not
    // part of the sensor catalogue.
    val gps = remember {
        contexte.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Capteurs absents de cet appareil", fontWeight = FontWeight.Bold)
            Text(
                "Capteurs courants qu'Android ne déclare pas ici. Leur absence est un choix " +
                    "du fabricant, pas une panne.",
                style = MaterialTheme.typography.bodySmall,
            )
            // The "none missing" line needs both conditions: no absent common sensor and GPS
            // present. Otherwise at least one row below is shown.
            if (absents.isEmpty() && gps) {
                Text("Aucun : tous les capteurs courants sont présents.")
            }
            absents.forEach { LigneValeur(it.libelle, it.usage) }
            // GPS gets its own row because it is never in the `absents` list.
            if (!gps) LigneValeur("GPS", "position par satellite")
        }
    }
}

// --- Poste de vol -----------------------------------------------------------------------------
//
// La tablette est le tableau de bord : posée debout, écran face à l'utilisateur, le nez de
// l'avion est derrière l'écran. La rotation de l'affichage est transmise au calcul de l'état.
@Composable
private fun CartePosteDeVol(
    catalogue: List<Capteurs.Capteur>,
    mesures: Map<String, Capteurs.Lecture>,
) {
    val contexte = LocalContext.current
    // La rotation est relue à chaque changement de configuration.
    val configuration = LocalConfiguration.current
    // Keyed by the configuration, so turning the device reads the display rotation again before
    // the state is computed.
    val rotation = remember(configuration) { rotationAffichage(contexte) }

    // Instrument sources depend only on the catalogue, so they are chosen once per catalogue.
    val sources = remember(catalogue) { PosteDeVol.choisirSources(catalogue) }
    // Recomputed on every recomposition, which the readings map triggers as new values arrive.
    val etat = PosteDeVol.calculer(sources, mesures, rotation)

    // A single instance survives recompositions, so every call to `mesurer` goes to the same
    // object.
    val variometre = remember { PosteDeVol.Variometre() }
    val lectureBarometre = sources.barometre?.let { mesures[it.identifiant] }
    // Une seule mesure du variomètre par nouvelle lecture du baromètre.
    val vario = remember(lectureBarometre) {
        val altitude = etat.altitude
        if (altitude != null && lectureBarometre != null) {
            // The reading's timestamp is passed together with the altitude computed in this same
            // composition.
            variometre.mesurer(altitude, lectureBarometre.horodatage)
        } else {
            null
        }
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Poste de vol", fontWeight = FontWeight.Bold)
            Text(
                "La tablette est le tableau de bord : posée debout, écran face à vous, le nez " +
                    "de l'avion est derrière l'écran. " + explicationSources(sources),
                style = MaterialTheme.typography.bodySmall,
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(FOND_TUILE)
                    .padding(vertical = 10.dp, horizontal = 6.dp),
            ) {
                // The cockpit receives the state, the sources and the vario result, any of which
                // may lack a value when its sensor is missing.
                Cockpit(etat, sources, vario)
            }
        }
    }
}

/**
 * Rotation actuelle de l'affichage ; `ROTATION_0` si elle ne peut pas être lue.
 */
private fun rotationAffichage(contexte: android.content.Context): Int = try {
    // API 30 and above read the display from the context; older versions go through the deprecated
    // default display of `WindowManager`.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        contexte.display?.rotation ?: Surface.ROTATION_0
    } else {
        @Suppress("DEPRECATION")
        (contexte.getSystemService(android.content.Context.WINDOW_SERVICE) as? WindowManager)
            ?.defaultDisplay?.rotation ?: Surface.ROTATION_0
    }
} catch (e: UnsupportedOperationException) {
    Surface.ROTATION_0
}

/**
 * Explique, instrument par instrument, quel capteur l'alimente ou pourquoi il est éteint.
 */
fun explicationSources(sources: PosteDeVol.Sources): String {
    // Always yields four sentences in fixed order: horizon, heading, altimeter/variometer, and the
    // airspeed indicator, which is always off.
    val phrases = buildList {
        add(
            sources.horizon?.let { "Horizon : ${it.nom}." }
                ?: "Horizon éteint : aucun capteur d'attitude.",
        )
        add(
            sources.cap?.let { "Cap : ${it.nom}." }
                ?: "Cap éteint : pas de magnétomètre.",
        )
        add(
            sources.barometre?.let { "Altimètre et variomètre : ${it.nom}, altitude barométrique non calibrée." }
                ?: "Altimètre et variomètre éteints : pas de baromètre.",
        )
        // This sentence is unconditional; no source is ever chosen for the airspeed indicator.
        add("Badin éteint : la vitesse viendrait du GPS, et l'application ne demande aucune permission de localisation.")
    }
    // With no sources at all, the result is the three "éteint" sentences followed by the airspeed
    // one, joined by spaces.
    return phrases.joinToString(" ")
}

/** Une carte par capteur : identité, caractéristiques et mesure en direct. */
@Composable
internal fun CarteCapteur(
    capteur: Capteurs.Capteur,
    lecture: Capteurs.Lecture?,
    refuse: Boolean,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(capteur.nom, fontWeight = FontWeight.Bold)
            Text(
                "${capteur.typeLisible} · ${capteur.fabricant}",
                style = MaterialTheme.typography.bodySmall,
            )
            // The `if` yields an empty string for sensors that cannot wake the device, so the line
            // ends after the version.
            Text(
                "${capteur.typeTechnique} · v${capteur.version}" +
                    if (capteur.peutReveiller) " · peut réveiller l'appareil" else "",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Portée ${Capteurs.formaterNombre(capteur.porteeMax)} · " +
                    "résolution ${Capteurs.formaterNombre(capteur.resolution)} · " +
                    "${Capteurs.formaterNombre(capteur.consommationMa)} mA",
                style = MaterialTheme.typography.bodySmall,
            )

            // The `vivante` flag switches colour, font family and weight together, so a live value
            // and a status message never share a style.
            val texte = texteLecture(capteur, lecture, refuse)
            Text(
                texte.texte,
                color = if (texte.vivante) VERT_LIVE else MaterialTheme.colorScheme.onSurfaceVariant,
                fontFamily = if (texte.vivante) FontFamily.Monospace else null,
                fontWeight = if (texte.vivante) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/** La mesure, en clair : vivante (en vert monospace), en attente, refusée, ou indisponible. */
data class TexteLecture(val texte: String, val vivante: Boolean)

/**
 * Texte affiché pour la mesure d'un capteur, ou la raison de son absence.
 */
fun texteLecture(
    capteur: Capteurs.Capteur,
    lecture: Capteurs.Lecture?,
    refuse: Boolean = false,
): TexteLecture = when {
    /**
     * Branch order matters: a missing permission wins over everything else, and `permissionRequise
     * == null` means no permission is needed.
     */
    capteur.permissionRequise != null && !capteur.permissionAccordee ->
        TexteLecture("Permission non accordée (${capteur.permissionRequise})", vivante = false)
    /**
     * One-shot sensors never show a value here, even if a reading exists.
     */
    !capteur.fluxContinu ->
        TexteLecture("Déclenchement unique : pas de flux continu", vivante = false)
    /**
     * A reading is checked before refusal, so a sensor that delivered values is shown live even if
     * its identifier is in the refused set.
     */
    lecture != null ->
        TexteLecture(Capteurs.formaterValeurs(capteur.typeAndroid, lecture.valeurs), vivante = true)
    /**
     * Refusal is reported only when no reading has arrived yet; otherwise the sensor is still
     * waiting.
     */
    refuse ->
        TexteLecture("Flux refusé par le système à cette application", vivante = false)
    else ->
        TexteLecture("En attente d'une première mesure…", vivante = false)
}

/**
 * Les capteurs lisibles en continu passent en tête ; ceux sans permission accordée ou sans flux
 * continu suivent. Dans chaque groupe, les capteurs standard précèdent ceux propriétaires du
 * constructeur, puis tri par nom.
 */
fun ordonnerPourAffichage(capteurs: List<Capteurs.Capteur>): List<Capteurs.Capteur> = capteurs.sortedWith(
    compareBy(
        { !(it.permissionAccordee && it.fluxContinu) },
        { it.proprietaireConstructeur },
        { it.nom.lowercase() },
    ),
)

/**
 * Lays out the label on the left and the value on the right across the full width; a `null` colour
 * uses the theme's onSurface colour.
 */
@Composable
private fun LigneValeur(libelle: String, valeur: String, couleur: Color? = null) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(libelle, style = MaterialTheme.typography.bodyMedium)
        Text(
            valeur,
            color = couleur ?: MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

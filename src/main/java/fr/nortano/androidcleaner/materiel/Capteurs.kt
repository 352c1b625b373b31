package fr.nortano.androidcleaner.materiel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.Locale

/**
 * Stateless helpers around SensorManager. Listings and subscriptions are rebuilt on every call and
 * nothing is cached here.
 */
object Capteurs {

    // Types Android nommés localement, utilisés par libelleType.
    private const val TYPE_ORIENTATION_ECRAN = 27
    private const val TYPE_DETECTEUR_INCLINAISON = 22
    private const val TYPE_DETECTEUR_MOUVEMENT = 30
    private const val TYPE_DETECTEUR_IMMOBILITE = 29
    private const val TYPE_GESTE_PRISE_EN_MAIN = 25

    /**
     * Common sensor types that absents() checks against the hardware. The labels match those
     * returned by libelleType for the same type.
     */
    val CAPTEURS_POSSIBLES = listOf(
        CapteurPossible(Sensor.TYPE_ACCELEROMETER, "Accéléromètre", "mouvements, rotation automatique de l'écran"),
        CapteurPossible(Sensor.TYPE_GYROSCOPE, "Gyroscope", "vitesse de rotation, jeux, stabilisation"),
        CapteurPossible(Sensor.TYPE_MAGNETIC_FIELD, "Magnétomètre", "boussole, cap sur une carte"),
        CapteurPossible(Sensor.TYPE_LIGHT, "Luminosité ambiante", "luminosité automatique de l'écran"),
        CapteurPossible(Sensor.TYPE_PROXIMITY, "Proximité", "éteindre l'écran contre l'oreille pendant un appel"),
        CapteurPossible(Sensor.TYPE_PRESSURE, "Pression atmosphérique", "altitude, étages, météo"),
        CapteurPossible(Sensor.TYPE_RELATIVE_HUMIDITY, "Humidité relative", "humidité de l'air"),
        CapteurPossible(Sensor.TYPE_AMBIENT_TEMPERATURE, "Température ambiante", "température de la pièce"),
        CapteurPossible(Sensor.TYPE_STEP_COUNTER, "Podomètre - compteur de pas", "nombre de pas de la journée"),
        CapteurPossible(Sensor.TYPE_STEP_DETECTOR, "Détecteur de pas", "chaque pas, au moment où il est fait"),
        CapteurPossible(Sensor.TYPE_SIGNIFICANT_MOTION, "Mouvement significatif", "réveil quand l'appareil est déplacé"),
        CapteurPossible(Sensor.TYPE_HEART_RATE, "Fréquence cardiaque", "pouls, surtout sur les montres"),
        CapteurPossible(Sensor.TYPE_ROTATION_VECTOR, "Rotation", "orientation complète, nord compris"),
        CapteurPossible(Sensor.TYPE_GAME_ROTATION_VECTOR, "Rotation (jeu)", "orientation sans le nord, pour les jeux"),
        CapteurPossible(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, "Rotation géomagnétique", "orientation économe en batterie"),
        CapteurPossible(Sensor.TYPE_GRAVITY, "Gravité", "direction du sol"),
        CapteurPossible(Sensor.TYPE_LINEAR_ACCELERATION, "Accélération linéaire", "mouvements, gravité retirée"),
        CapteurPossible(Sensor.TYPE_HINGE_ANGLE, "Angle de charnière", "ouverture d'un appareil pliable"),
    )

    /** Tout ce que le matériel déclare, sans lire une seule valeur. */
    fun lister(contexte: Context): List<Capteur> {
        // When the sensor service is missing or is not a SensorManager, the list is empty rather
        // than an error.
        val gestionnaire = contexte.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            ?: return emptyList()
        return gestionnaire.getSensorList(Sensor.TYPE_ALL).map { capteur ->
            val permission = permissionRequise(capteur)
            Capteur(
                nom = capteur.name,
                fabricant = capteur.vendor,
                typeLisible = libelleType(capteur.type, capteur.stringType),
                typeTechnique = capteur.stringType,
                porteeMax = capteur.maximumRange,
                resolution = capteur.resolution,
                consommationMa = capteur.power,
                version = capteur.version,
                peutReveiller = capteur.isWakeUpSensor,
                permissionRequise = permission,
                proprietaireConstructeur = capteur.type >= Sensor.TYPE_DEVICE_PRIVATE_BASE,
                typeAndroid = capteur.type,
                identifiant = identifiant(capteur),
                permissionAccordee = permission == null ||
                    contexte.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED,
                // Un capteur « one-shot » ne se déclenche qu'une fois puis se désactive ;
                // il ne participe donc pas aux écoutes en continu, mais reste affiché
                // dans la liste.
                fluxContinu = capteur.reportingMode != Sensor.REPORTING_MODE_ONE_SHOT
            )
        }.sortedWith(
            compareByDescending<Capteur> { it.permissionRequise != null }
                .thenByDescending { it.peutReveiller }
                .thenBy { it.nom.lowercase() }
        )
    }

    /**
     * Écoute les capteurs sélectionnés pour afficher les valeurs en direct.
     * Chaque échantillon est transmis à [surLecture] avec l'identifiant du capteur.
     * Renvoie null si le service des capteurs est indisponible.
     *
     * Les capteurs dont la permission n'est pas accordée sont ignorés au lieu de
     * lever une exception.
     */
    fun ecouter(
        contexte: Context,
        capteurs: List<Capteur>,
        cadenceMicros: Int = 200_000,
        surLecture: (identifiant: String, lecture: Lecture) -> Unit
    ): Abonnement? {
        // A missing service gives null, which is distinct from an Abonnement whose every sensor
        // was refused.
        val gestionnaire = contexte.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            ?: return null
        // On ne retient que les capteurs qu'on peut réellement écouter : permission
        // accordée et mode de rapport autre que « one-shot ».
        val ecoutables = capteurs.filter { it.permissionAccordee && it.fluxContinu }.map { it.identifiant }.toSet()
        // One listener is shared by every registered sensor, so a single unregister call in
        // Abonnement detaches them all.
        val ecouteur = object : SensorEventListener {
            override fun onSensorChanged(evenement: SensorEvent) {
                // The key is rebuilt from the event's sensor so it matches Capteur.identifiant
                // from lister. The timestamp is wall-clock time at delivery, not the event's own
                // timestamp.
                surLecture(identifiant(evenement.sensor), Lecture(evenement.values.toList(), System.currentTimeMillis()))
            }

            // Accuracy changes are deliberately ignored.
            override fun onAccuracyChanged(capteur: Sensor, precision: Int) = Unit
        }
        val refuses = mutableSetOf<String>()
        // Capteur keeps no Sensor reference, so sensors are matched again through their key. A
        // sensor that no longer appears is simply not registered and is not listed in refuses.
        gestionnaire.getSensorList(Sensor.TYPE_ALL)
            .filter { identifiant(it) in ecoutables }
            .forEach { capteur ->
                val inscrit = try {
                    // cadenceMicros is passed as the sampling period. The default of 200_000 µs is
                    // about 5 samples per second.
                    gestionnaire.registerListener(ecouteur, capteur, cadenceMicros)
                } catch (_: SecurityException) {
                    false
                }
                // refuses only covers registration failures. Sensors filtered out earlier for
                // permission or one-shot mode are not in it.
                if (!inscrit) refuses += identifiant(capteur)
            }
        return Abonnement(gestionnaire, ecouteur, refuses)
    }

    /** Unités connues par type, pour donner du sens aux valeurs brutes. */
    fun unite(typeAndroid: Int): String = when (typeAndroid) {
        Sensor.TYPE_ACCELEROMETER,
        Sensor.TYPE_ACCELEROMETER_UNCALIBRATED,
        Sensor.TYPE_GRAVITY,
        Sensor.TYPE_LINEAR_ACCELERATION -> "m/s²"

        Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> "rad/s"

        Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED -> "\u00b5T"

        Sensor.TYPE_ORIENTATION, Sensor.TYPE_HINGE_ANGLE -> "°"

        Sensor.TYPE_LIGHT -> "lux"
        Sensor.TYPE_PRESSURE -> "hPa"
        Sensor.TYPE_PROXIMITY -> "cm"
        Sensor.TYPE_RELATIVE_HUMIDITY -> "%"
        Sensor.TYPE_AMBIENT_TEMPERATURE -> "°C"
        Sensor.TYPE_HEART_RATE -> "bpm"
        Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_STEP_DETECTOR -> "pas"
        else -> ""
    }

    /** Noms des axes quand le capteur en a au moins trois. Vide sinon. */
    fun axes(typeAndroid: Int): List<String> = when (typeAndroid) {
        Sensor.TYPE_ACCELEROMETER,
        Sensor.TYPE_MAGNETIC_FIELD,
        Sensor.TYPE_GYROSCOPE,
        Sensor.TYPE_GRAVITY,
        Sensor.TYPE_LINEAR_ACCELERATION -> listOf("X", "Y", "Z")

        Sensor.TYPE_ORIENTATION -> listOf("Azimut", "Tangage", "Roulis")

        Sensor.TYPE_ROTATION_VECTOR ->
            listOf("x·sin(θ/2)", "y·sin(θ/2)", "z·sin(θ/2)", "cos(θ/2)", "Précision (rad)")

        Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR ->
            listOf("X", "Y", "Z", "W")

        Sensor.TYPE_GYROSCOPE_UNCALIBRATED ->
            listOf("X", "Y", "Z", "Dérive X", "Dérive Y", "Dérive Z")

        Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED,
        Sensor.TYPE_ACCELEROMETER_UNCALIBRATED ->
            listOf("X", "Y", "Z", "Biais X", "Biais Y", "Biais Z")

        else -> emptyList()
    }

    /** Met en forme les valeurs d'un échantillon, unité comprise. */
    fun formaterValeurs(typeAndroid: Int, valeurs: List<Float>): String {
        // An empty sample is shown as a dash.
        if (valeurs.isEmpty()) return "—"
        // The unit is preceded by a space only when it is known. Unknown types get no suffix.
        val suffixe = unite(typeAndroid).takeIf { it.isNotEmpty() }?.let { " $it" } ?: ""
        val axes = axes(typeAndroid)
        // With one value or no axis names, each value carries its unit, e.g. light [320.5] gives
        // "320,5 lux". Otherwise the unit appears once at the end, e.g. accelerometer [0.1,
        // 9.81, 0.0] gives "X 0,100   Y 9,810   Z 0,000 m/s²".
        return if (valeurs.size == 1 || axes.isEmpty()) {
            valeurs.joinToString("  ") { "${formaterNombre(it)}$suffixe" }
        } else {
            // Values beyond the known axis names are labelled by index, e.g. "#6".
            valeurs.mapIndexed { i, v -> "${axes.getOrNull(i) ?: "#$i"} ${formaterNombre(v)}" }
                .joinToString("   ") + suffixe
        }
    }

    /**
     * French locale, so a comma is the decimal separator. There is 1 decimal from |100| upward and
     * 3 below, e.g. 1013.2 gives "1013,2" and -9.80665 gives "-9,807".
     */
    fun formaterNombre(valeur: Float): String =
        String.format(Locale.FRANCE, "%.${if (kotlin.math.abs(valeur) >= 100f) 1 else 3}f", valeur)

    /** Permission Android associée à un type, quand le système ne la déclare pas. */
    fun permissionParDefaut(typeAndroid: Int): String? = when (typeAndroid) {
        Sensor.TYPE_STEP_COUNTER,
        Sensor.TYPE_STEP_DETECTOR -> Manifest.permission.ACTIVITY_RECOGNITION

        Sensor.TYPE_HEART_RATE -> Manifest.permission.BODY_SENSORS
        else -> null
    }

    private fun permissionRequise(capteur: Sensor): String? {
        // Permission déclarée par le système, lue par réflexion ; à défaut, celle du type.
        val depuisSysteme = try {
            // The permission getter is looked up by name at runtime. Any reflection or security
            // failure falls back to the per-type default.
            capteur.javaClass.getMethod("getRequiredPermission").invoke(capteur) as? String
        } catch (_: ReflectiveOperationException) {
            null
        } catch (_: SecurityException) {
            null
        }
        // A blank declared permission is treated as absent.
        return depuisSysteme?.takeIf { it.isNotBlank() }
            ?: permissionParDefaut(capteur.type)
    }

    /**
     * Clé d'un capteur, suffisante pour distinguer deux capteurs d'un même
     * type (par exemple un accéléromètre classique et sa variante capable de
     * réveiller l'appareil).
     */
    internal fun identifiant(capteur: Sensor): String =
        "${capteur.type}|${capteur.name}|${capteur.vendor}|${capteur.version}|${capteur.isWakeUpSensor}"

    /** Capteurs courants dont le type ne figure pas parmi [typesPresents]. */
    fun absents(typesPresents: Collection<Int>): List<CapteurPossible> {
        // Converted to a set so each membership test is a hash lookup.
        val vus = typesPresents.toSet()
        return CAPTEURS_POSSIBLES.filterNot { it.typeAndroid in vus }
    }

    /** Valeurs d'un échantillon et instant de la lecture, en millisecondes. */
    data class Lecture(val valeurs: List<Float>, val horodatage: Long)

    /**
     * Abonnement renvoyé par [ecouter]. Le désabonnement ne se déclenche que
     * par [fermer] ou [close] : oubliez-le et les capteurs restent actifs.
     *
     * [refuses] contient les identifiants des capteurs que le système a refusé
     * d'inscrire.
     */
    class Abonnement(
        private val gestionnaire: SensorManager,
        private val ecouteur: SensorEventListener,
        val refuses: Set<String>
    ) : AutoCloseable {
        @Volatile
        private var ferme = false

        /**
         * Calling this a second time returns immediately without unregistering again.
         */
        fun fermer() {
            if (ferme) return
            ferme = true
            gestionnaire.unregisterListener(ecouteur)
        }

        override fun close() = fermer()
    }

    /** Type de capteur courant, avec à quoi il sert. */
    data class CapteurPossible(val typeAndroid: Int, val libelle: String, val usage: String)

    /**
     * Types below the private base that are not listed here get a generic label. Negative types
     * and types at or above the base are labelled as vendor-specific.
     */
    fun libelleType(typeAndroid: Int, stringType: String?): String = when (typeAndroid) {
        Sensor.TYPE_ACCELEROMETER -> "Accéléromètre"
        Sensor.TYPE_GYROSCOPE -> "Gyroscope"
        Sensor.TYPE_MAGNETIC_FIELD -> "Magnétomètre"
        Sensor.TYPE_LIGHT -> "Luminosité ambiante"
        Sensor.TYPE_PROXIMITY -> "Proximité"
        Sensor.TYPE_PRESSURE -> "Pression atmosphérique"
        Sensor.TYPE_RELATIVE_HUMIDITY -> "Humidité relative"
        Sensor.TYPE_AMBIENT_TEMPERATURE -> "Température ambiante"
        Sensor.TYPE_STEP_COUNTER -> "Podomètre - compteur de pas"
        Sensor.TYPE_STEP_DETECTOR -> "Détecteur de pas"
        Sensor.TYPE_SIGNIFICANT_MOTION -> "Mouvement significatif"
        TYPE_DETECTEUR_INCLINAISON -> "Détecteur d'inclinaison"
        TYPE_GESTE_PRISE_EN_MAIN -> "Geste de prise en main"
        Sensor.TYPE_ORIENTATION -> "Orientation de l'appareil"
        Sensor.TYPE_ROTATION_VECTOR -> "Rotation"
        Sensor.TYPE_GRAVITY -> "Gravité"
        Sensor.TYPE_LINEAR_ACCELERATION -> "Accélération linéaire"
        Sensor.TYPE_HEART_RATE -> "Fréquence cardiaque"
        Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED -> "Magnétomètre (mesure brute, avant correction)"
        Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> "Gyroscope (mesure brute, avant correction)"
        Sensor.TYPE_ACCELEROMETER_UNCALIBRATED -> "Accéléromètre (mesure brute, avant correction)"
        Sensor.TYPE_GAME_ROTATION_VECTOR -> "Rotation (jeu)"
        Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> "Rotation géomagnétique"
        Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT -> "Détection hors du corps"
        Sensor.TYPE_HINGE_ANGLE -> "Angle de charnière"
        TYPE_DETECTEUR_IMMOBILITE -> "Détecteur d'immobilité"
        TYPE_DETECTEUR_MOUVEMENT -> "Détecteur de mouvement"
        TYPE_ORIENTATION_ECRAN -> "Orientation de l'écran"
        else -> if (typeAndroid in 0 until Sensor.TYPE_DEVICE_PRIVATE_BASE) "Type Android non traduit"
        else "Capteur proprietaire du constructeur"
    }

    /**
     * With the defaults, a Capteur counts as granted and continuous. Whether ecouter can use it
     * depends only on its identifiant matching a live sensor's key.
     */
    data class Capteur(
        val nom: String,
        val fabricant: String,
        val typeLisible: String,
        val typeTechnique: String,
        val porteeMax: Float,
        val resolution: Float,
        val consommationMa: Float,
        val version: Int,
        val peutReveiller: Boolean,
        val permissionRequise: String?,
        val proprietaireConstructeur: Boolean,
        val typeAndroid: Int = 0,
        val identifiant: String = "",
        val permissionAccordee: Boolean = true,
        val fluxContinu: Boolean = true
    )
}

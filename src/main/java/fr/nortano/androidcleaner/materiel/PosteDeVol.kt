/*
 * Turns sensor readings into flight-instrument values: pitch, roll, heading and barometric
 * altitude. choisirSources picks at most one sensor per role from a capteur list, and calculer
 * then looks up each chosen sensor's latest reading by identifier. Each reading goes through one
 * of three paths: quaternion, gravity alone, or gravity with magnetic field. Each path builds a
 * rotation matrix that is remapped to the display rotation and reduced to angles. Everything is
 * stateless except Variometre, which keeps the previous altitude and timestamp between calls and
 * so must be fed samples in time order.
 */
package fr.nortano.androidcleaner.materiel

import android.hardware.Sensor
import android.view.Surface
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Transforme les lectures contrôlées des capteurs en données de pilotage.
 *
 * L'objet ne fait que des calculs : il ne lit aucun capteur et n'enregistre
 * aucun écouteur.
 */
object PosteDeVol {

    /**
     * Axis codes follow the SensorManager.remapCoordinateSystem layout: the low two bits pick axis
     * 1 to 3 and bit 0x80 negates it, which is what remapper checks.
     */
    const val AXE_X = 1
    const val AXE_Y = 2
    const val AXE_Z = 3
    const val AXE_MOINS_X = 0x81
    const val AXE_MOINS_Y = 0x82
    const val AXE_MOINS_Z = 0x83

    /**
     * Standard sea-level pressure in hPa; used as the default reference, it makes
     * altitudeBarometrique return 0 at this pressure.
     */
    const val PRESSION_STANDARD = 1013.25f

    /** Ordre de préférence des sources d'horizon. */
    private val PREFERENCE_HORIZON = listOf(
        Sensor.TYPE_GAME_ROTATION_VECTOR,
        Sensor.TYPE_ROTATION_VECTOR,
        Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR,
        Sensor.TYPE_GRAVITY,
        Sensor.TYPE_ACCELEROMETER
    )
    /**
     * GAME_ROTATION_VECTOR is left out because attitudeDepuisLecture clears the heading it would
     * give.
     */
    private val PREFERENCE_CAP = listOf(
        Sensor.TYPE_ROTATION_VECTOR,
        Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR,
        Sensor.TYPE_GRAVITY,
        Sensor.TYPE_ACCELEROMETER
    )
    /**
     * These types are read as quaternions; the other horizon and heading types are read as a
     * gravity vector instead.
     */
    private val VECTEURS_DE_ROTATION = setOf(
        Sensor.TYPE_GAME_ROTATION_VECTOR,
        Sensor.TYPE_ROTATION_VECTOR,
        Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR
    )

    /**
     * Sensor chosen for each role, or null when none qualifies; champMagnetique is set only when
     * the heading comes from gravity or the accelerometer.
     */
    data class Sources(
        val horizon: Capteurs.Capteur? = null,
        val cap: Capteurs.Capteur? = null,
        val champMagnetique: Capteurs.Capteur? = null,
        val barometre: Capteurs.Capteur? = null
    )

    /**
     * Choisit les sources parmi les capteurs autorisés à flux continu, les
     * capteurs qui ne réveillent pas l'appareil passant en premier.
     *
     * Un cap tiré de la gravité ou de l'accéléromètre exige un magnétomètre ;
     * sans lui, aucun cap n'est retenu.
     */
    fun choisirSources(capteurs: List<Capteurs.Capteur>): Sources {
        // sortedBy on a Boolean puts false first and is stable, so non-wake-up sensors lead while
        // the input order is kept within each group.
        val lisibles = capteurs
            .filter { it.permissionAccordee && it.fluxContinu }
            .sortedBy { it.peutReveiller }
        // Type preference outranks wake-up order: with both GRAVITY and ACCELEROMETER readable, a
        // wake-up GRAVITY sensor still wins.
        fun premier(types: List<Int>): Capteurs.Capteur? =
            types.firstNotNullOfOrNull { type -> lisibles.firstOrNull { it.typeAndroid == type } }

        val magnetometre = premier(listOf(Sensor.TYPE_MAGNETIC_FIELD))
        var cap = premier(PREFERENCE_CAP)
        // A heading from a gravity-type sensor needs the field too, so without a magnetometer no
        // heading source is kept at all.
        if (
            cap != null &&
            cap.typeAndroid !in VECTEURS_DE_ROTATION &&
            magnetometre == null
        ) {
            cap = null
        }
        return Sources(
            horizon = premier(PREFERENCE_HORIZON),
            cap = cap,
            champMagnetique = cap?.takeIf { it.typeAndroid !in VECTEURS_DE_ROTATION }?.let { magnetometre },
            barometre = premier(listOf(Sensor.TYPE_PRESSURE))
        )
    }

    /**
     * Calcule l'état du poste de vol à partir des dernières lectures de chaque
     * source.
     */
    fun calculer(
        sources: Sources,
        lectures: Map<String, Capteurs.Lecture>,
        rotationAffichage: Int
    ): Etat {
        // A chosen sensor that has no entry in lectures yet gives a null attitude instead of an
        // error.
        val lectureHorizon = sources.horizon?.let { lectures[it.identifiant] }
        val horizon = sources.horizon
        val attitude = if (horizon != null && lectureHorizon != null) {
            attitudeDepuisLecture(horizon.typeAndroid, lectureHorizon.valeurs, rotationAffichage)
        } else null

        val lectureCap = sources.cap?.let { lectures[it.identifiant] }
        val lectureMagnetique = sources.champMagnetique?.let { lectures[it.identifiant] }
        val cap = when {
            sources.cap == null || lectureCap == null -> null
            // Rotation vectors give heading without the magnetometer; a GAME_ROTATION_VECTOR
            // passed here still ends as null, since its cap is cleared.
            sources.cap.typeAndroid in VECTEURS_DE_ROTATION ->
                attitudeDepuisLecture(
                    sources.cap.typeAndroid,
                    lectureCap.valeurs,
                    rotationAffichage
                )?.cap
            // The gravity path needs both the cap reading and the field reading to be present.
            sources.champMagnetique == null || lectureMagnetique == null -> null
            else -> matriceDepuisGraviteEtChamp(lectureCap.valeurs, lectureMagnetique.valeurs)
                ?.let { attitudeDepuisMatrice(it, rotationAffichage).cap }
        }

        // The first value of the pressure reading is taken as hPa; an empty value list gives a
        // null altitude.
        val altitude = sources.barometre
            ?.let { lectures[it.identifiant] }
            ?.valeurs?.firstOrNull()
            ?.let(::altitudeBarometrique)

        return Etat(attitude, cap, altitude)
    }

    /** Convertit une lecture standard dans le repère d'affichage. */
    fun attitudeDepuisLecture(
        typeAndroid: Int,
        valeurs: List<Float>,
        rotationAffichage: Int
    ): Attitude? {
        // Fewer than three components cannot form a quaternion, so the reading is dropped.
        if (typeAndroid in VECTEURS_DE_ROTATION) {
            if (valeurs.size < 3) return null
            val attitude = attitudeDepuisMatrice(
                matriceDepuisVecteur(valeurs),
                rotationAffichage
            )
            return if (typeAndroid == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                // GAME_ROTATION_VECTOR n'a pas de référence magnétique absolue.
                attitude.copy(cap = null)
            } else {
                attitude
            }
        }
        // Any other sensor type, or a gravity reading shorter than three values, yields null.
        if (
            (typeAndroid == Sensor.TYPE_GRAVITY ||
                typeAndroid == Sensor.TYPE_ACCELEROMETER) &&
            valeurs.size >= 3
        ) {
            return attitudeDepuisGravite(valeurs, rotationAffichage)
        }
        return null
    }

    /**
     * Calcule tangage, gîte et cap depuis une matrice de rotation Android,
     * exprimés dans le repère de l'affichage.
     */
    fun attitudeDepuisMatrice(matrice: FloatArray, rotationAffichage: Int): Attitude {
        // The first remap follows the screen rotation; the second, with X and Z, measures angles
        // with the screen held upright like a panel rather than lying flat.
        val (axeX, axeY) = axesAffichage(rotationAffichage)
        val ecran = remapper(matrice, axeX, axeY)
        val panneau = remapper(ecran, AXE_X, AXE_Z)
        val (azimut, tangageAndroid, roulisAndroid) = orientation(panneau)
        // Android's pitch is negated, and the azimuth is wrapped so that -90 degrees reads as 270.
        return Attitude(
            tangage = -Math.toDegrees(tangageAndroid.toDouble()).toFloat(),
            roulis = Math.toDegrees(roulisAndroid.toDouble()).toFloat(),
            cap = enroulerCap(Math.toDegrees(azimut.toDouble()).toFloat())
        )
    }

    /** Horizon partiel depuis le vecteur gravité ou, en secours, l'accéléromètre. */
    fun attitudeDepuisGravite(
        gravite: List<Float>,
        rotationAffichage: Int
    ): Attitude? {
        // Normalising first lets raw accelerometer values near 9.81 and unit gravity vectors give
        // the same angles.
        val longueur = sqrt(
            gravite[0] * gravite[0] +
                gravite[1] * gravite[1] +
                gravite[2] * gravite[2]
        )
        // A near-zero vector, as in free fall, has no direction and yields null.
        if (longueur < 1e-3f) return null
        // Only the third row is filled; remapper keeps rows in place and pitch and roll read only
        // row three, so they stay valid while the azimuth from rows one and two is meaningless,
        // hence the cleared cap.
        val matrice = FloatArray(9)
        matrice[6] = gravite[0] / longueur
        matrice[7] = gravite[1] / longueur
        matrice[8] = gravite[2] / longueur
        return attitudeDepuisMatrice(matrice, rotationAffichage).copy(cap = null)
    }

    /**
     * Axes à passer à [remapper] pour suivre la rotation de l'affichage.
     */
    fun axesAffichage(rotationAffichage: Int): Pair<Int, Int> = when (rotationAffichage) {
        // For example ROTATION_90 maps to (Y, -X), the pair Android recommends for a screen turned
        // a quarter turn.
        Surface.ROTATION_90 -> AXE_Y to AXE_MOINS_X
        Surface.ROTATION_180 -> AXE_MOINS_X to AXE_MOINS_Y
        Surface.ROTATION_270 -> AXE_MOINS_Y to AXE_X
        else -> AXE_X to AXE_Y
    }

    /**
     * Convertit un quaternion Android en matrice 3x3. Accepte le scalaire ou le
     * reconstitue lorsque seule la partie vectorielle est exposée.
     */
    fun matriceDepuisVecteur(vecteur: List<Float>): FloatArray {
        // Components 0 to 2 are the vector part x, y, z; index 3, when present, is the scalar.
        val q1 = vecteur[0]
        val q2 = vecteur[1]
        val q3 = vecteur[2]
        val q0 = if (vecteur.size >= 4) {
            vecteur[3]
        } else {
            // Rebuilt from the unit-norm rule: (0.6, 0, 0) gives 1 - 0.36 = 0.64, so q0 = 0.8; a
            // negative remainder from rounding is clamped to 0.
            val reste = 1f - q1 * q1 - q2 * q2 - q3 * q3
            if (reste > 0f) sqrt(reste) else 0f
        }
        val sqQ1 = 2f * q1 * q1
        val sqQ2 = 2f * q2 * q2
        val sqQ3 = 2f * q3 * q3
        val q1q2 = 2f * q1 * q2
        val q3q0 = 2f * q3 * q0
        val q1q3 = 2f * q1 * q3
        val q2q0 = 2f * q2 * q0
        val q2q3 = 2f * q2 * q3
        val q1q0 = 2f * q1 * q0

        // Row-major rotation matrix of the quaternion, in the same order SensorManager uses.
        val m00 = 1f - sqQ2 - sqQ3
        val m01 = q1q2 - q3q0
        val m02 = q1q3 + q2q0
        val m10 = q1q2 + q3q0
        val m11 = 1f - sqQ1 - sqQ3
        val m12 = q2q3 - q1q0
        val m20 = q1q3 - q2q0
        val m21 = q2q3 + q1q0
        val m22 = 1f - sqQ1 - sqQ2
        return floatArrayOf(m00, m01, m02, m10, m11, m12, m20, m21, m22)
    }

    /**
     * Construit un repère orthonormé depuis le vecteur gravité et le champ
     * magnétique.
     */
    fun matriceDepuisGraviteEtChamp(
        gravite: List<Float>,
        champ: List<Float>
    ): FloatArray? {
        if (gravite.size < 3 || champ.size < 3) return null
        var ax = gravite[0]
        var ay = gravite[1]
        var az = gravite[2]
        val ex = champ[0]
        val ey = champ[1]
        val ez = champ[2]
        // H = E x A, the field crossed with gravity, points east, as in
        // SensorManager.getRotationMatrix.
        var hx = ey * az - ez * ay
        var hy = ez * ax - ex * az
        var hz = ex * ay - ey * ax
        val normeH = sqrt(hx * hx + hy * hy + hz * hz)
        // Une faible composante horizontale rend l'azimut instable.
        if (normeH < 0.1f) return null
        hx /= normeH
        hy /= normeH
        hz /= normeH
        val normeA = sqrt(ax * ax + ay * ay + az * az)
        if (normeA < 1e-3f) return null
        ax /= normeA
        ay /= normeA
        az /= normeA
        // M = A x H points north, so the rows are east, north and up.
        val mx = ay * hz - az * hy
        val my = az * hx - ax * hz
        val mz = ax * hy - ay * hx
        return floatArrayOf(hx, hy, hz, mx, my, mz, ax, ay, az)
    }

    /**
     * Réplique la logique de `SensorManager.remapCoordinateSystem`. Les codes
     * sont : 1, 2, 3 pour X, Y, Z ; 0x81 pour -X, etc.
     */
    fun remapper(entree: FloatArray, axeX: Int, axeY: Int): FloatArray {
        // Only the sign bit 0x80 and the two low bits may be set in a code.
        require(axeX and 0x7C == 0 && axeY and 0x7C == 0) { "code d'axe invalide" }
        require(axeX and 0x03 != 0 && axeY and 0x03 != 0) { "code d'axe invalide" }
        require(axeX and 0x03 != axeY and 0x03) { "axes X et Y confondus" }
        // XOR of two distinct axes gives the third: 1^2 = 3, 1^3 = 2, 2^3 = 1, and the sign bits
        // combine the same way.
        val zBrut = axeX xor axeY
        val x = (axeX and 0x03) - 1
        val y = (axeY and 0x03) - 1
        val z = (zBrut and 0x03) - 1
        val axeYAttendu = (z + 1) % 3
        val axeZAttendu = (z + 2) % 3
        // Z is negated when (x, y, z) is not a cyclic order, keeping the frame right-handed: X, Z
        // gives x = 0, y = 2, z = 1, expected y is 2, so 0 xor 2 is non-zero and Z becomes -Y.
        val axeZ = if (((x xor axeYAttendu) or (y xor axeZAttendu)) != 0) zBrut xor 0x80 else zBrut
        val sx = axeX >= 0x80
        val sy = axeY >= 0x80
        val sz = axeZ >= 0x80

        val sortie = FloatArray(9)
        // Within each row, input column 0, 1 or 2 is copied to the output column of its target
        // axis, negated when that axis is signed.
        for (ligne in 0..2) {
            val decalage = ligne * 3
            for (colonne in 0..2) {
                if (x == colonne) {
                    sortie[decalage + colonne] = if (sx) -entree[decalage] else entree[decalage]
                }
                if (y == colonne) {
                    sortie[decalage + colonne] = if (sy) -entree[decalage + 1] else entree[decalage + 1]
                }
                if (z == colonne) {
                    sortie[decalage + colonne] = if (sz) -entree[decalage + 2] else entree[decalage + 2]
                }
            }
        }
        return sortie
    }

    /** Calcul direct de `SensorManager.getOrientation`, en radians. */
    fun orientation(matrice: FloatArray): Triple<Float, Float, Float> {
        // Row-major indices: azimuth uses m[1] and m[4], pitch uses m[7], roll uses m[6] and m[8].
        val azimut = atan2(matrice[1], matrice[4])
        val tangage = asin(-matrice[7])
        val roulis = atan2(-matrice[6], matrice[8])
        return Triple(azimut, tangage, roulis)
    }

    /** Altitude barométrique en mètres selon l'atmosphère standard (ISA). */
    fun altitudeBarometrique(
        pression: Float,
        reference: Float = PRESSION_STANDARD
    ): Float {
        // Example: 899 hPa gives a ratio of 0.8872, raised to 1/5.255 is 0.9775, so 44330 x
        // 0.0225, about 998 m.
        val exposant = 1f / 5.255f
        return 44_330f * (1f - (pression / reference).pow(exposant))
    }

    /**
     * mod keeps the result in [0, 360): -30 becomes 330 and 720 becomes 0.
     */
    fun enroulerCap(degres: Float): Float = degres.mod(360f)

    /** Ramène une différence d'angle circulaire dans ]-180, 180]. */
    fun enroulerAngle(degres: Float): Float {
        // Kotlin's % keeps the sign of the dividend: 350 becomes -10, -190 becomes 170, and -180
        // becomes 180.
        var resultat = degres % 360f
        if (resultat > 180f) resultat -= 360f
        if (resultat <= -180f) resultat += 360f
        return resultat
    }

    /**
     * Rapproche la valeur courante de la cible d'une fraction de l'écart.
     * Le facteur par défaut est de 0,18.
     */
    fun lisser(
        courant: Float,
        cible: Float,
        facteur: Float = FACTEUR_LISSAGE,
        circulaire: Boolean = false
    ): Float {
        // The circular case takes the short way round: from 350 toward 10 the gap is 20, not -340.
        val ecart = if (circulaire) enroulerAngle(cible - courant) else cible - courant
        // Snapping at the threshold stops endless shrinking steps toward the target.
        if (abs(ecart) <= SEUIL_ARRIVEE) return cible
        val suivant = courant + ecart * facteur
        // A circular result is in ]-180, 180], so 350 + 20 x 0.18 = 353.6 comes back as -6.4, not
        // within [0, 360).
        return if (circulaire) enroulerAngle(suivant) else suivant
    }

    const val FACTEUR_LISSAGE = 0.18f
    const val SEUIL_ARRIVEE = 1e-3f

    /**
     * All angles are in degrees; cap is null when the source has no absolute heading.
     */
    data class Attitude(
        val tangage: Float,
        val roulis: Float,
        val cap: Float? = null
    )

    /**
     * cap comes from the heading source and can differ from attitude.cap, which comes from the
     * horizon source.
     */
    data class Etat(
        val attitude: Attitude? = null,
        val cap: Float? = null,
        val altitude: Float? = null
    )

    /**
     * Mesure la dérivée en temps de l'altitude, avec un lissage exponentiel.
     */
    class Variometre(private val facteur: Float = 0.25f) {
        /**
         * Null until the first sample, which only sets the baseline.
         */
        private var altitudePrecedente: Float? = null
        private var horodatagePrecedent = 0L
        var vitesse: Float? = null
            private set

        fun mesurer(altitude: Float, horodatageMs: Long): Float? {
            val precedente = altitudePrecedente
            if (precedente != null) {
                // Milliseconds become seconds; a repeated or earlier timestamp leaves vitesse
                // unchanged but still replaces the stored sample.
                val dt = (horodatageMs - horodatagePrecedent) / 1000f
                if (dt > 0f) {
                    val instantanee = (altitude - precedente) / dt
                    // The first rate is taken as is, then smoothed: speed 2, new rate 6 and factor
                    // 0.25 give 3 m/s.
                    vitesse = vitesse?.let { it + (instantanee - it) * facteur } ?: instantanee
                }
            }
            altitudePrecedente = altitude
            horodatagePrecedent = horodatageMs
            // Stays null until two samples with increasing timestamps have arrived.
            return vitesse
        }
    }
}

package fr.nortano.androidcleaner.audit

import kotlin.math.min

/**
 * Les chiffres (capacité de surveillance sur 10, droits sensibles accordés)
 * et l'énoncé en phrases communes de ce qu'une application peut faire.
 *
 * Principe de calcul : à chaque autorisation accordée on ajoute son poids.
 * La capacité de surveillance est la somme ramenée sur 10, bornée à 10, en
 * arrondissant à l'entier supérieur. Les autorisations absentes de la liste des
 * poids comptent pour 0.
 */
object Jauges {

    /**
     * Poids de chaque autorisation sensible. Aucune autorisation seule ne suffit à
     * remplir la capacité : c'est la combinaison des droits intrusifs qui fait une
     * vraie capacité de surveillance.
     */
    internal val POIDS: Map<String, Int> = mapOf(
        "android.permission.ACCESS_BACKGROUND_LOCATION" to 3, // localisation en arrière-plan, même fermée
        "android.permission.RECORD_AUDIO" to 3,               // le micro
        "android.permission.CAMERA" to 3,                     // la caméra
        "android.permission.ACCESS_FINE_LOCATION" to 3,       // position précise
        "android.permission.READ_SMS" to 3,                   // lire les SMS
        "android.permission.READ_CALL_LOG" to 3,              // lire la liste des appels
        "android.permission.RECEIVE_SMS" to 2,                // recevoir les SMS
        "android.permission.RECEIVE_MMS" to 2,                // recevoir les MMS
        "android.permission.ANSWER_PHONE_CALLS" to 2,         // décrocher un appel
        "android.permission.PROCESS_OUTGOING_CALLS" to 2,     // voir les numéros appelés
        "android.permission.READ_PHONE_NUMBERS" to 2,         // lire le numéro de l'appareil
        "android.permission.ACCESS_COARSE_LOCATION" to 1,     // localisation approximative
        "android.permission.READ_CONTACTS" to 1,              // les contacts
        "android.permission.READ_CALENDAR" to 1,              // l'agenda
        "android.permission.READ_PHONE_STATE" to 1,           // l'identité de l'appareil
        "android.permission.BODY_SENSORS" to 1,               // capteurs corporels
        "android.permission.ACTIVITY_RECOGNITION" to 1,       // reconnaissance d'activité
        "android.permission.GET_ACCOUNTS" to 1,               // les comptes du téléphone
    )

    /** Énoncé en langage d'humain de chaque capacité. */
    private val CAPACITES: Map<String, String> = mapOf(
        "android.permission.ACCESS_BACKGROUND_LOCATION" to "suivre vos déplacements même quand elle est fermée",
        "android.permission.RECORD_AUDIO" to "écouter le micro",
        "android.permission.CAMERA" to "utiliser la caméra",
        "android.permission.ACCESS_FINE_LOCATION" to "connaître votre position précise",
        "android.permission.READ_SMS" to "lire vos SMS",
        "android.permission.READ_CALL_LOG" to "lire la liste de vos appels",
        "android.permission.RECEIVE_SMS" to "recevoir vos SMS",
        "android.permission.RECEIVE_MMS" to "recevoir vos MMS",
        "android.permission.ANSWER_PHONE_CALLS" to "décrocher vos appels",
        "android.permission.PROCESS_OUTGOING_CALLS" to "voir les numéros que vous appelez",
        "android.permission.READ_PHONE_NUMBERS" to "lire votre numéro de téléphone",
        "android.permission.ACCESS_COARSE_LOCATION" to "connaître votre quartier",
        "android.permission.READ_CONTACTS" to "lire vos contacts",
        "android.permission.READ_CALENDAR" to "lire votre agenda",
        "android.permission.READ_PHONE_STATE" to "identifier votre téléphone",
        "android.permission.BODY_SENSORS" to "lire vos capteurs corporels",
        "android.permission.ACTIVITY_RECOGNITION" to "savoir si vous marchez ou roulez",
        "android.permission.GET_ACCOUNTS" to "voir les comptes du téléphone",
    )

    /** Poids d'une autorisation, 0 si elle n'est pas dans la liste POIDS. */
    fun poids(nomAutorisation: String): Int = POIDS[nomAutorisation] ?: 0

    /** Nombre de droits « sensibles » accordés. */
    fun droitsSensiblesAccordes(autorisations: List<Autorisations.Autorisation>): Int =
        autorisations.count { it.sensible && it.accordee }

    /**
     * Capacité de surveillance sur 10, à partir des autorisations ACCORDÉES.
     * On somme les poids puis on ramène sur 10 (arrondi à l'entier supérieur, borné 10).
     */
    fun capaciteSurveillance(autorisations: List<Autorisations.Autorisation>): Int {
        // Only granted permissions add weight, whether or not they are flagged sensible. Names
        // missing from POIDS add 0, so an empty list scores 0.
        val cumul = autorisations
            .filter { it.accordee }
            .sumOf { poids(it.nom) }
        // With CUMUL_PLEIN at 12 the score is the cumul × 10 / 12 rounded up, capped at 10. A
        // cumul of 1 gives 1, two weight-3 grants (6) give 5, and 12 or more give 10, so four
        // weight-3 grants are needed to reach 10/10.
        return noteSurDix(cumul)
    }

    /**
     * Ramène un cumul de poids sur 10, borné à 10, arrondi à l'entier supérieur.
     * [CUMUL_PLEIN] sert d'échelle.
     */
    fun noteSurDix(cumulPoids: Int): Int = min(10, (cumulPoids * 10 + CUMUL_PLEIN - 1) / CUMUL_PLEIN)

    /**
     * Les capacités à afficher en clair pour les autorisations accordées ayant une capacité
     * définie, les plus « intrusives » (forte pondération) en tête.
     */
    fun capacites(autorisations: List<Autorisations.Autorisation>): List<String> =
        autorisations
            .filter { it.accordee && POIDS.containsKey(it.nom) }
            .sortedByDescending { POIDS[it.nom] ?: 0 }
            .mapNotNull { CAPACITES[it.nom] }

    /** Part, en pourcentage, des droits sensibles accordés. Null s'il n'y a aucun droit sensible. */
    fun partAccordee(autorisations: List<Autorisations.Autorisation>): Int? {
        // The percentage is taken over sensible permissions only; the others are left out of both
        // counts.
        val sensibles = autorisations.filter { it.sensible }
        // Returning null avoids a division by zero and keeps "no sensible permission" apart from 0
        // %.
        if (sensibles.isEmpty()) return null
        // Granted sensible permissions count here even when they have no weight in POIDS.
        val accordes = sensibles.count { it.accordee }
        // Integer division truncates, so 2 granted out of 3 gives 66, not 67; the result stays
        // between 0 and 100.
        return accordes * 100 / sensibles.size
    }

    /** Cumul de poids correspondant à 10/10 : noteSurDix(CUMUL_PLEIN) vaut 10. */
    private const val CUMUL_PLEIN = 12
}

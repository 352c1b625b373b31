package fr.nortano.androidcleaner.materiel

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.telephony.TelephonyManager

object CarteSim {

    /**
     * États possibles de la carte SIM, dans leur vocabulaire Android. On garde
     * l’information pure, sans jugement de valeur : c’est à l’affichage qu’on
     * nuance le libellé.
     */
    enum class EtatSim {
        ABSENTE,            // aucune carte insérée
        VERROUILLEE_PIN,    // en attente du PIN
        VERROUILLEE_PUK,    // en attente du PUK (PIN bloqué)
        PRETE,              // prête à l’emploi
        INCONNUE,           // état non déterminé
        PAS_DE_MODULE,      // l’appareil n’a pas de module de téléphonie (Wi-Fi seul)
    }

    /** Photographie de la carte SIM et des radios associées. */
    data class InfoSim(
        val etat: EtatSim,
        val etatLisible: String,        // phrase telle qu’affichée à l’écran
        val operateurSim: String?,      // nom de l’opérateur de la carte
        val operateurReseau: String?,   // nom de l’opérateur réellement connecté
        val paysSim: String?,           // pays d’émission de la carte (code ISO)
        val codeOperateurSim: String?,  // MCC-MNC de la carte
        val typeTelephone: String,      // GSM, CDMA, ou Aucun
        val modeAvion: Boolean,         // mode avion activé ou non
        val nfcPresent: Boolean,        // la puce NFC est‑elle présente ?
    )

    /** Relève, en une passe, l’état du lecteur de carte et des radios liées. */
    fun lire(contexte: Context): InfoSim {
        val gestionnairePaquets = contexte.packageManager

        // Sans téléphonie : un appareil uniquement Wi-Fi n’a ni carte SIM,
        // ni réseau cellulaire. On le dit tel quel.
        if (!gestionnairePaquets.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return InfoSim(
                etat = EtatSim.PAS_DE_MODULE,
                etatLisible = libelleEtat(EtatSim.PAS_DE_MODULE),
                operateurSim = null,
                operateurReseau = null,
                paysSim = null,
                codeOperateurSim = null,
                typeTelephone = "Aucun",
                modeAvion = modeAvionActif(contexte),
                nfcPresent = gestionnairePaquets.hasSystemFeature(PackageManager.FEATURE_NFC),
            )
        }

        /**
         * as? gives null if the service is unavailable. Every tm?. read then yields null, so the
         * state is INCONNUE, the type is "Aucun" and the operators are null.
         */
        val tm = contexte.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        /**
         * Any other Android state, such as not ready or network locked, falls into INCONNUE.
         */
        val etat = when (tm?.simState) {
            TelephonyManager.SIM_STATE_ABSENT -> EtatSim.ABSENTE
            TelephonyManager.SIM_STATE_PIN_REQUIRED -> EtatSim.VERROUILLEE_PIN
            TelephonyManager.SIM_STATE_PUK_REQUIRED -> EtatSim.VERROUILLEE_PUK
            TelephonyManager.SIM_STATE_READY -> EtatSim.PRETE
            else -> EtatSim.INCONNUE
        }
        /**
         * SIP and no-radio phone types both end up as "Aucun".
         */
        val typeTelephone = when (tm?.phoneType) {
            TelephonyManager.PHONE_TYPE_GSM -> "GSM"
            TelephonyManager.PHONE_TYPE_CDMA -> "CDMA"
            else -> "Aucun"
        }

        val operateurSim = nettoyer(tm?.simOperatorName)
        val codeOperateurSim = nettoyer(tm?.simOperator)

        @Suppress("DEPRECATION")
        val operateurReseau = nettoyer(tm?.networkOperatorName)

        /**
         * Android reports the ISO code in lowercase, so this turns "fr" into "FR". It runs after
         * nettoyer, so a blank code stays null.
         */
        val paysSim = nettoyer(tm?.simCountryIso)?.uppercase()

        return InfoSim(
            etat = etat,
            etatLisible = libelleEtat(etat),
            operateurSim = operateurSim,
            operateurReseau = operateurReseau,
            paysSim = paysSim,
            codeOperateurSim = codeOperateurSim,
            typeTelephone = typeTelephone,
            modeAvion = modeAvionActif(contexte),
            nfcPresent = gestionnairePaquets.hasSystemFeature(PackageManager.FEATURE_NFC),
        )
    }

    /** Phrase explicite affichée à l’écran selon l’état de la carte. */
    fun libelleEtat(etat: EtatSim): String = when (etat) {
        EtatSim.ABSENTE ->
            "Le lecteur de carte SIM est présent, mais aucune carte SIM n'est insérée."
        EtatSim.VERROUILLEE_PIN ->
            "La carte SIM est verrouillée et attend son code PIN."
        EtatSim.VERROUILLEE_PUK ->
            "La carte SIM est bloquée et attend son code PUK."
        EtatSim.PRETE ->
            "La carte SIM est présente et prête à être utilisée."
        EtatSim.INCONNUE ->
            "Android ne permet pas de déterminer l'état de la carte SIM."
        EtatSim.PAS_DE_MODULE ->
            "Cet appareil n'a pas de lecteur de carte SIM : il ne se connecte qu'en Wi-Fi."
    }

    private fun modeAvionActif(contexte: Context): Boolean {
        // The setting holds 1 when on. A missing value defaults to 0 and reads as off.
        return Settings.Global.getInt(contexte.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
    }

    /** Remplace les chaînes vides ou ne contenant que des espaces par null. */
    private fun nettoyer(valeur: String?): String? = valeur?.trim()?.ifEmpty { null }
}

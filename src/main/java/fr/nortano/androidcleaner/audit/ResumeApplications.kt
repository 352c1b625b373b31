package fr.nortano.androidcleaner.audit

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.Build

/**
 * Résumé, pour chaque application, de ses autorisations accordées, de son trafic réseau et du temps
 * écoulé depuis sa dernière ouverture.
 */
object ResumeApplications {

    /**
     * Plafond, en jours entiers, de [Resume.joursSansOuverture].
     */
    const val JOURS_ECHELLE = 30

    /**
     * 86,400,000 ms.
     */
    private const val JOUR_MS = 24L * 60 * 60 * 1000L

    /**
     * Le trafic d'une application : octets émis et reçus.
     */
    data class Trafic(val emis: Long, val recu: Long)

    /**
     * Résumé d'une application.
     *
     * @param capaciteSurveillance note sur 10 tirée du poids des autorisations accordées.
     * @param droitsSensiblesAccordes combien d'autorisations sensibles ont vraiment été accordées.
     * @param partAccordee part, de 0 à 100, des autorisations sensibles demandées qui ont été accordées.
     *   `null` quand elle n'en demande aucune.
     * @param octetsEmis ce qu'elle a émis vers le réseau, en octets. `null` faute de mesure.
     * @param partSortante part, de 0 à 100, de l'émis dans le trafic total. `null` sans trafic.
     * @param joursSansOuverture depuis combien de jours elle n'a plus été ouverte, plafonné à [JOURS_ECHELLE].
     *   `null` si aucune date n'est connue.
     */
    data class Resume(
        val capaciteSurveillance: Int,
        val droitsSensiblesAccordes: Int,
        val partAccordee: Int?,
        val octetsEmis: Long? = null,
        val partSortante: Int? = null,
        val joursSansOuverture: Int? = null,
    )

    /**
     * Calcule le résumé de chaque paquet, en une passe. Les paquets introuvables sont ignorés.
     *
     * @param trafic le trafic réseau, clé par paquet. Absent d'une application = pas de flux mesuré.
     * @param derniereUtilisation l'horodatage de dernière ouverture, clé par paquet.
     */
    fun calculer(
        contexte: Context,
        paquets: Collection<String>,
        trafic: Map<String, Trafic> = emptyMap(),
        derniereUtilisation: Map<String, Long> = emptyMap(),
    ): Map<String, Resume> {
        /**
         * A single reference time keeps the day counts of all packages comparable.
         */
        val maintenant = System.currentTimeMillis()
        val gestionnaire = contexte.packageManager
        // On ne demande à Android si une autorisation est sensible qu'une fois par autorisation,
        // pas à chaque paquet qui la réclame.
        val sensibleParAutorisation = HashMap<String, Boolean>()
        val resultats = LinkedHashMap<String, Resume>()
        /**
         * Duplicates are computed once, and the LinkedHashMap keeps first-seen order.
         */
        for (paquet in paquets.distinct()) {
            // An unknown package is left out of the result rather than given an empty summary.
            val infos = infosPaquet(gestionnaire, paquet) ?: continue
            val demandees = infos.requestedPermissions.orEmpty()
            val drapeaux = infos.requestedPermissionsFlags
            var capacite = 0
            var demandeesSensibles = 0
            var accordeesSensibles = 0
            demandees.forEachIndexed { indice, autorisation ->
                val accordee = drapeaux != null && indice < drapeaux.size &&
                    (drapeaux[indice] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
                val sensible = sensibleParAutorisation.getOrPut(autorisation) { estSensible(gestionnaire, autorisation) }
                if (sensible) {
                    demandeesSensibles++
                    if (accordee) accordeesSensibles++
                }
                // Weight adds up for every granted permission, sensitive or not.
                if (accordee) capacite += Jauges.poids(autorisation)
            }
            val traficPaquet = trafic[paquet]
            val emis = traficPaquet?.emis ?: 0L
            val recu = traficPaquet?.recu ?: 0L
            resultats[paquet] = Resume(
                capaciteSurveillance = Jauges.noteSurDix(capacite),
                droitsSensiblesAccordes = accordeesSensibles,
                partAccordee = if (demandeesSensibles == 0) null else accordeesSensibles * 100 / demandeesSensibles,
                octetsEmis = traficPaquet?.let { emis },
                partSortante = if (emis + recu == 0L) null else (emis * 100 / (emis + recu)).toInt(),
                joursSansOuverture = derniereUtilisation[paquet]?.let { horodatage ->
                    // Un horodatage nul ou négatif ne dit rien de la dernière ouverture : on prend le plafond.
                    if (horodatage <= 0L) JOURS_ECHELLE
                    else ((maintenant - horodatage) / JOUR_MS)
                        .toInt().coerceIn(0, JOURS_ECHELLE)
                },
            )
        }
        return resultats
    }

    /**
     * Depuis l'API 28, [PermissionInfo.getProtection] répond directement ; avant, on lit la base
     * de `protectionLevel`.
     */
    @android.annotation.SuppressLint("NewApi")
    private fun estSensible(gestionnaire: PackageManager, autorisation: String): Boolean {
        @Suppress("DEPRECATION")
        val info = try {
            gestionnaire.getPermissionInfo(autorisation, 0)
        } catch (exception: PackageManager.NameNotFoundException) { return false }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.protection == PermissionInfo.PROTECTION_DANGEROUS
        } else {
            @Suppress("DEPRECATION")
            (info.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE) ==
                PermissionInfo.PROTECTION_DANGEROUS
        }
    }

    @Suppress("DEPRECATION") // Le drapeau reste la seule porte d'entrée avant l'API 33.
    private fun infosPaquet(gestionnaire: PackageManager, paquet: String): PackageInfo? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Without GET_PERMISSIONS, requestedPermissions and its flags stay null and every
            // score would be zero.
            gestionnaire.getPackageInfo(paquet, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
        } else {
            gestionnaire.getPackageInfo(paquet, PackageManager.GET_PERMISSIONS)
        }
    } catch (exception: PackageManager.NameNotFoundException) { null }
}

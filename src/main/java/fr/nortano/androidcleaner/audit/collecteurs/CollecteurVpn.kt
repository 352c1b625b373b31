package fr.nortano.androidcleaner.audit.collecteurs

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Log
import fr.nortano.androidcleaner.audit.Collecteur
import fr.nortano.androidcleaner.audit.Constat
import fr.nortano.androidcleaner.audit.Gravite
import fr.nortano.androidcleaner.journal.EtatJournalVpn

/**
 * Les VPN installés. Un VPN déclaré peut tout capturer, mais rien ne signifie
 * qu'il soit actif : l'utilisateur choisit de l'activer dans les réglages VPN.
 * Un VPN seulement déclaré est signalé en MOYEN, un VPN actif en ELEVE.
 */
class CollecteurVpn : Collecteur {

    override val nom = "vpn"

    override fun collecter(contexte: Context): List<Constat> {
        val pm = contexte.packageManager

        val intent = Intent(VpnService.SERVICE_INTERFACE)
        // One package may declare several VPN services; distinct keeps it to a single finding per
        // package.
        val fournisseurs = pm.queryIntentServices(intent, PackageManager.GET_META_DATA)
            .mapNotNull { it.serviceInfo?.packageName }
            .distinct()
            .map { paquet ->
                val libelle = runCatching {
                    // If the application info cannot be read, the package name serves as the
                    // label.
                    pm.getApplicationLabel(pm.getApplicationInfo(paquet, 0)).toString()
                }.getOrDefault(paquet)
                Fournisseur(paquet, libelle)
            }

        return evaluer(
            fournisseurs = fournisseurs,
            notrePaquet = contexte.packageName,
            notreCaptureActive = EtatJournalVpn.actif.value,
            vpnsActifs = vpnsActifs(contexte),
        )
    }

    /**
     * Les réseaux de transport VPN actuellement actifs, avec leur propriétaire
     * quand Android le dévoile. Liste vide en cas d'échec.
     */
    private fun vpnsActifs(contexte: Context): List<VpnActif> {
        val gestionnaire = contexte.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return emptyList()
        return runCatching {
            // Any failure while reading networks yields an empty list, so the audit then reports
            // declared VPNs only, all as inactive.
            gestionnaire.allNetworks.mapNotNull { reseau ->
                val capacites = gestionnaire.getNetworkCapabilities(reseau) ?: return@mapNotNull null
                if (!capacites.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null

                // Propriétaire lisible à partir d'Android 11 ; en dessous, le réseau
                // reste vu, seulement sans son nom.
                val uid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) capacites.ownerUid else -1
                // A shared uid can map to several packages; only the first is kept as the owner. A
                // uid of -1 means no owner is known.
                val paquet = if (uid == -1) null else contexte.packageManager.getPackagesForUid(uid)?.firstOrNull()
                Log.d(TAG, "réseau VPN actif : propriétaire uid $uid → ${paquet ?: "non dévoilé"}")
                VpnActif(paquet)
            }
        }.getOrDefault(emptyList())
    }

    data class Fournisseur(val paquet: String, val libelle: String)

    /** @param paquet le propriétaire quand Android le dévoile, `null` sinon. */
    data class VpnActif(val paquet: String?)

    companion object {
        private const val TAG = "AndroidCleaner"

        /**
         * This takes no Context and reads no system state, so its result depends only on its
         * arguments.
         */
        fun evaluer(
            fournisseurs: List<Fournisseur>,
            notrePaquet: String,
            notreCaptureActive: Boolean,
            vpnsActifs: List<VpnActif> = emptyList(),
        ): List<Constat> {
            // Named owners feed the per-provider active check; unnamed ones are only counted.
            val actifsConnus = vpnsActifs.mapNotNull { it.paquet }.toSet()
            val vpnActifsAnonymes = vpnsActifs.count { it.paquet == null }

            // Si notre capture tourne, que notre paquet n'est pas nommé parmi les
            // actifs et qu'un seul VPN actif reste anonyme, ce VPN est le nôtre :
            // il n'est pas signalé comme inconnu.
            val capturePrise = notreCaptureActive &&
                notrePaquet !in actifsConnus &&
                vpnActifsAnonymes == 1
            // When our capture runs, our package is not named among active VPNs and exactly one
            // active VPN is unnamed, that one is taken as ours and dropped from the unknown count.
            // With two unnamed VPNs both stay reported, since neither can be attributed.
            val anonymes = if (capturePrise) 0 else vpnActifsAnonymes

            val constats = fournisseurs.map { f ->
                // Un VPN actif qu'Android veut bien nommer : c'est ce qui
                // achemine le trafic en ce moment.
                val actif = f.paquet in actifsConnus
                // Our own VPN is always INFO and gets no settings link, whatever its state.
                if (f.paquet == notrePaquet) {
                    Constat(
                        controle = "vpn",
                        gravite = Gravite.INFO,
                        paquet = f.paquet,
                        libelle = "VPN de journalisation d'NortanoTune Android",
                        detail = if (notreCaptureActive) {
                            "Actif : la capture de l'onglet Journal est en cours" +
                                (if (actif || capturePrise) ", Android le confirme comme VPN actif" else "") +
                                ". Ce VPN est local, relaie le trafic vers sa vraie destination et ne l'envoie nulle part."
                        } else if (actif) {
                            "Android le voit actif alors que la capture est arrêtée : désactivez-le dans les réglages VPN."
                        } else {
                            "Inactif. Cette application peut se déclarer VPN pour l'onglet Journal ; elle ne le fait que sur le bouton « Activer »."
                        },
                        action = null,
                    )
                } else {
                    Constat(
                        controle = "vpn",
                        gravite = if (actif) Gravite.ELEVE else Gravite.MOYEN,
                        paquet = f.paquet,
                        libelle = f.libelle,
                        detail = if (actif) {
                            "VPN actif à l'instant de l'audit : tout le trafic de l'appareil passe par elle en ce moment."
                        } else {
                            "Déclare un service VPN : si elle est activée, tout le trafic de l'appareil passe par elle."
                        },
                        action = Settings.ACTION_VPN_SETTINGS,
                    )
                }
            }
            // With no unnamed active VPN left, no extra finding is added.
            if (anonymes == 0) return constats

            // Android dit qu'un VPN passe, sans dire lequel.
            return constats + Constat(
                controle = "vpn",
                gravite = Gravite.ELEVE,
                paquet = null,
                libelle = if (anonymes == 1) "VPN actif non identifié" else "$anonymes VPN actifs non identifiés",
                detail = "Android signale un VPN actif mais n'en dévoile pas le propriétaire " +
                    "à cette application. Les réglages VPN le nomment.",
                action = Settings.ACTION_VPN_SETTINGS,
            )
        }
    }
}

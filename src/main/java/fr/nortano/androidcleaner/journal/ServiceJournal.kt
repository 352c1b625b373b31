package fr.nortano.androidcleaner.journal

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress

/**
 * Le [VpnService] qui capture le trafic IP des applications : il ouvre un tunnel et confie son
 * descripteur de fichier à un [MoteurRelais].
 */
class ServiceJournal : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null
    private var moteur: MoteurRelais? = null

    /**
     * La veille sur le réseau par défaut, installée pendant la capture, pour signaler que ses
     * résolveurs DNS ne sont plus ceux déclarés sur le tunnel.
     */
    private var veilleReseau: ConnectivityManager.NetworkCallback? = null

    /** Les résolveurs déclarés sur le tunnel à l'ouverture, à comparer à ceux du réseau. */
    private var resolveursDeclares: List<InetAddress> = emptyList()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DEMARRER -> demarrerCapture()
            ACTION_ARRETER -> {
                arreterCapture()
                stopSelf()
            }
        }
        // The system does not restart the service after killing it, so onStartCommand never sees a
        // null intent from a restart.
        return START_NOT_STICKY
    }

    /** L'utilisateur a retiré le VPN depuis le système : on libère tout, sans relancer. */
    override fun onRevoke() {
        arreterCapture()
        stopSelf()
    }

    override fun onDestroy() {
        arreterCapture()
        super.onDestroy()
    }

    private fun demarrerCapture() {
        // A second start while the tunnel is open does nothing, so only one descriptor and one
        // relay engine exist at a time.
        if (tunnel != null) return // déjà actif

        val builder = Builder()
            .setSession("NortanoTune Android — journal des paquets")
            .setMtu(MoteurRelais.MTU_PAR_DEFAUT)
            .addAddress(ADRESSE_TUNNEL, 32)
            .addAddress(ADRESSE_TUNNEL_V6, 128)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .setBlocking(true)

        // L'application elle-même est exclue du tunnel.
        runCatching { builder.addDisallowedApplication(packageName) }
            .onFailure { Log.w(TAG, "exclusion de l'application impossible", it) }

        // Les résolveurs du réseau actif, à répliquer sur le tunnel.
        val proprietes = runCatching { connectivite.getLinkProperties(connectivite.activeNetwork) }
            .onFailure { Log.w(TAG, "lecture des propriétés du réseau", it) }
            .getOrNull()
        // If the properties could not be read, this list is empty, and the tunnel gets no DNS
        // server.
        val resolveurs = resolveursUtilisables(proprietes)
        resolveurs.forEach(builder::addDnsServer)
        // Kept so the network callback can tell whether the default network's resolvers still
        // match those on the tunnel.
        resolveursDeclares = resolveurs
        EtatJournalVpn.decrireDns(decrireDns(proprietes, resolveurs))
        Log.i(TAG, "résolveurs déclarés sur le tunnel : ${resolveurs.map { it.hostAddress }}")

        // establish() returns null when the user has not granted VPN consent, which is handled
        // apart from the exception path.
        val descripteur = try {
            builder.establish()
        } catch (cause: Exception) {
            Log.e(TAG, "établissement du tunnel", cause)
            EtatJournalVpn.marquer(actif = false, erreur = "Le tunnel n'a pas pu être établi : ${cause.message}")
            stopSelf()
            return
        } ?: run {
            // Autorisation VPN non accordée ou retirée. Sans consentement, pas de tunnel.
            EtatJournalVpn.marquer(actif = false, erreur = "Consentement VPN absent ou retiré.")
            stopSelf()
            return
        }
        tunnel = descripteur

        // Attribue chaque flux à l'application qui l'a ouvert.
        val attribution = Attribution(applicationContext)

        // Both streams share the tunnel's descriptor; only descripteur.close() in arreterCapture
        // releases it.
        val entree = FileInputStream(descripteur.fileDescriptor)
        val sortie = FileOutputStream(descripteur.fileDescriptor)
        val relais = MoteurRelais(
            tunEntree = entree,
            tunSortie = sortie,
            journal = EtatJournalVpn.journal,
            // Les sockets du relais sont protégés pour ne pas repasser par le tunnel.
            protegerSocket = { s -> protect(s) },
            protegerDatagramme = { d -> protect(d) },
            attribuer = { protocole, source, destination ->
                attribution.libelle(protocole, source, destination).also {
                    Log.d(TAG, "flux $protocole $source → $destination : $it")
                }
            },
            // Les erreurs du relais sont seulement journalisées.
            journaliserErreur = { message, cause -> Log.w(TAG, "relais : $message", cause) },
        )
        // The relay runs before the state is marked active, so the callback below never sees an
        // active capture without an engine.
        relais.demarrer()
        moteur = relais
        EtatJournalVpn.marquer(actif = true)
        surveillerReseau()
        Log.i(TAG, "capture démarrée")
    }

    private fun surveillerReseau() {
        val veille = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, proprietes: LinkProperties) {
                val courants = resolveursUtilisables(proprietes)
                // The sets ignore order and duplicates. A callback arriving after arreterCapture
                // finds tunnel null and does nothing.
                if (tunnel == null || courants.toSet() == resolveursDeclares.toSet()) return
                Log.i(TAG, "résolveurs du réseau changés : ${courants.map { it.hostAddress }}")
                // The capture stays active; only a warning is shown, because the declared
                // resolvers stay fixed until the tunnel is rebuilt.
                EtatJournalVpn.marquer(
                    actif = true,
                    erreur = "Le réseau a changé : les résolveurs DNS déclarés sur le tunnel " +
                        "ne sont plus ceux du réseau. Désactivez puis réactivez la capture pour " +
                        "retrouver les noms de domaine.",
                )
            }
        }
        // veilleReseau is set only once registration succeeds, so arreterCapture never unregisters
        // a callback that was never registered.
        runCatching { connectivite.registerDefaultNetworkCallback(veille) }
            .onSuccess { veilleReseau = veille }
            .onFailure { Log.w(TAG, "veille du réseau impossible", it) }
    }

    private fun arreterCapture() {
        // This runs before the tunnel check, so the callback is removed even when no tunnel is
        // open.
        veilleReseau?.let { runCatching { connectivite.unregisterNetworkCallback(it) } }
        veilleReseau = null
        // With no tunnel, the rest is skipped, so onRevoke followed by onDestroy stops the capture
        // only once.
        val descripteur = tunnel ?: return
        // The engine is stopped before the descriptor it reads and writes is closed.
        moteur?.arreter()
        moteur = null
        runCatching { descripteur.close() }
        tunnel = null
        EtatJournalVpn.marquer(actif = false)
        Log.i(TAG, "capture arrêtée")
    }

    /**
     * The service is looked up again on each access.
     */
    private val connectivite get() = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

    companion object {
        const val ACTION_DEMARRER = "fr.nortano.androidcleaner.journal.DEMARRER"
        const val ACTION_ARRETER = "fr.nortano.androidcleaner.journal.ARRETER"
        const val TAG = "AndroidCleaner"

        // Les adresses de l'appareil sur le tunnel.
        const val ADRESSE_TUNNEL = "10.66.66.2"
        const val ADRESSE_TUNNEL_V6 = "fd66:6666::2"

        fun intentionDemarrer(contexte: Context) =
            Intent(contexte, ServiceJournal::class.java).setAction(ACTION_DEMARRER)

        fun intentionArreter(contexte: Context) =
            Intent(contexte, ServiceJournal::class.java).setAction(ACTION_ARRETER)

        /**
         * Les résolveurs du réseau que l'on peut déclarer sur le tunnel : ni les « link-local », ni
         * les « any-local » (`::`/`0.0.0.0`).
         */
        fun resolveursUtilisables(proprietes: LinkProperties?): List<InetAddress> =
            proprietes?.dnsServers.orEmpty().filter { !it.isLinkLocalAddress && !it.isAnyLocalAddress }

        /**
         * Décrit pour l'utilisateur ce que le journal pourra nommer : aucun résolveur lisible, DNS
         * privé actif (requêtes chiffrées), ou résolveurs déclarés sur le tunnel.
         */
        fun decrireDns(proprietes: LinkProperties?, resolveurs: List<InetAddress>): String {
            // isPrivateDnsActive exists only from API 28. A null server name means private DNS
            // runs without a named host.
            val dnsPrive = proprietes
                ?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && it.isPrivateDnsActive }
                ?.let { it.privateDnsServerName ?: "opportuniste" }
            // With no usable resolver, that message wins even when private DNS is active.
            return when {
                resolveurs.isEmpty() ->
                    "Aucun résolveur DNS lisible sur le réseau : le journal montrera des adresses, " +
                        "pas des noms."
                dnsPrive != null ->
                    "DNS privé actif ($dnsPrive) : les requêtes sont chiffrées, les noms de domaine " +
                        "ne seront pas lisibles. Résolveurs déclarés : " +
                        "${resolveurs.joinToString(", ") { it.hostAddress ?: "?" }}."
                else ->
                    "Résolveurs DNS du réseau déclarés sur le tunnel : " +
                        "${resolveurs.joinToString(", ") { it.hostAddress ?: "?" }}. Les noms de " +
                        "domaine s'apprennent des réponses relayées."
            }
        }
    }
}

/*
 * Relays IP packets from a tunnel device through real protected sockets, rebuilds the replies as
 * IP packets written back into the tunnel, and logs every packet in both directions with an
 * attributed application and a learned DNS name. A daemon reader thread blocks on the tunnel and
 * queues a copy of each packet. A single selector thread drains that queue, then services the
 * ready socket keys, then expires idle flows about every five seconds. TCP flows wrap a MachineTcp
 * whose effect lists are run by executer: tunnel packets, remote connects, writes, half-closes or
 * teardown. UDP flows map one connected datagram channel to each address and port pair, up to a
 * fixed cap. demarrer starts both threads and arreter stops them.
 */
package fr.nortano.androidcleaner.journal

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Le relais du journal : il lit les paquets IP du tunnel, rejoue TCP et UDP avec de vraies
 * sockets, injecte les réponses comme un vrai serveur, et journalise tout.
 *
 * Architecture : un thread lit le tunnel (bloquant) et dépose les paquets dans une file ; un
 * seul thread « sélecteur » gère toutes les sockets en entrée-sortie non bloquante et traite à
 * tour de rôle les paquets du tunnel. Tout l'état TCP est donc manipulé par un seul thread ;
 * seules les files sont partagées.
 *
 * Toutes les sockets sont protégées via [protegerSocket] ou [protegerDatagramme] avant d'être
 * utilisées.
 */
internal class MoteurRelais(
    private val tunEntree: FileInputStream,
    private val tunSortie: FileOutputStream,
    private val journal: JournalPaquets,
    private val protegerSocket: (Socket) -> Boolean,
    private val protegerDatagramme: (DatagramSocket) -> Boolean,
    private val attribuer: (protocole: Int, source: InetSocketAddress, destination: InetSocketAddress) -> String,
    private val mtu: Int = MTU_PAR_DEFAUT,
    private val journaliserErreur: (message: String, cause: Throwable?) -> Unit = { _, _ -> },
) {
    // Volatile because arreter writes it from the caller's thread while both loops read it from
    // their own threads.
    @Volatile
    private var arret = false

    // Never joined: it stays blocked in read until the tunnel read returns or fails.
    private var filLecteur: Thread? = null
    // Joined by arreter for at most two seconds.
    private var filSelecteur: Thread? = null
    // Closed only in the finally block of boucleSelecteur, after every flow socket has been
    // closed.
    private val selecteur: Selector = Selector.open()

    /** Paquets lus du tunnel, en attente de traitement par le sélecteur. */
    private val enAttente = ConcurrentLinkedQueue<ByteArray>()

    // Keyed by the string built in cle(). Only the selector thread touches it, so a plain HashMap
    // is used with no locking.
    private val fluxTcp = HashMap<String, FluxTcp>()
    // Same key format as fluxTcp. Its size is checked against FLUX_UDP_MAX before each new channel
    // is opened.
    private val fluxUdp = HashMap<String, FluxUdp>()
    // Fed by DNS answers seen over both UDP and TCP, and queried in journaliser for the remote end
    // of each packet.
    private val noms = TableNoms()
    // One 64 KiB buffer reused by every UDP and TCP read. Each read clears it first, so its
    // contents are valid only until the next read.
    private val tamponLecture = ByteBuffer.allocate(65536)
    // Compared with the clock after each selector round to space cleanup passes at least five
    // seconds apart.
    private var dernierNettoyage = System.currentTimeMillis()

    /** Démarre la lecture du tunnel et la boucle du sélecteur. */
    fun demarrer() {
        // The selector thread is not a daemon, so it can finish its finally block and close the
        // sockets. It is started first so that queued packets always have a consumer.
        filSelecteur = thread(name = "journal-relais", isDaemon = false) { boucleSelecteur() }
        // Daemon because it may stay blocked in a tunnel read that the arret flag cannot
        // interrupt.
        filLecteur = thread(name = "journal-tunnel", isDaemon = true) { boucleLecture() }
    }

    /** Arrête la boucle et ferme toutes les sockets. */
    fun arreter() {
        // The flag is set before wakeup so that the woken select() sees it at the loop test.
        arret = true
        selecteur.wakeup()
        runCatching { filSelecteur?.join(2_000) }
    }

    /** Lit le tunnel en continu et confie les paquets au sélecteur. */
    private fun boucleLecture() {
        // Each successful read is treated as one whole packet. The 64 extra bytes give slack
        // beyond the MTU.
        val tampon = ByteArray(mtu + 64)
        while (!arret) {
            val lus =
                try {
                    tunEntree.read(tampon)
                } catch (e: IOException) {
                    if (!arret) journaliserErreur("lecture du tunnel", e)
                    break
                }
            // A negative count means end of stream and ends the reader. Zero bytes are skipped.
            if (lus < 0) break
            if (lus == 0) continue
            // Copied so the same array can be refilled by the next read while the selector thread
            // still holds this packet.
            enAttente.add(tampon.copyOf(lus))
            // Wakes a select() that could otherwise sleep up to 500 ms before seeing the queued
            // packet.
            selecteur.wakeup()
        }
    }

    /** Boucle principale : traite les paquets du tunnel puis gère les E/S non bloquantes. */
    private fun boucleSelecteur() {
        try {
            while (!arret) {
                // The 500 ms timeout makes the cleanup check run even when no socket or packet
                // wakes the loop.
                selecteur.select(500)

                // Paquets du tunnel d'abord.
                var paquet = enAttente.poll()
                // Each packet is handled in its own runCatching, so one bad packet is logged
                // without ending the loop.
                while (paquet != null) {
                    runCatching { traiterPaquetDuTunnel(paquet) }
                        .onFailure { err -> journaliserErreur("paquet du tunnel", err) }
                    paquet = enAttente.poll()
                }

                // Puis les E/S des sockets.
                val cles = selecteur.selectedKeys()
                val it = cles.iterator()
                while (it.hasNext()) {
                    val cle = it.next()
                    // Removing the key from the selected set is required: otherwise it would stay
                    // selected and be handled again on the next round.
                    it.remove()
                    // A key can be cancelled earlier in the same round, when a flow's channel is
                    // closed while handling another key or a tunnel packet.
                    if (!cle.isValid) continue
                    runCatching { traiterCle(cle) }
                        .onFailure { err -> journaliserErreur("prise", err) }
                }

                val maintenant = System.currentTimeMillis()
                // For example, with the last pass at t=10,000 ms, the next one runs on the first
                // round after t=15,000 ms.
                if (maintenant - dernierNettoyage > 5_000) {
                    nettoyer(maintenant)
                    dernierNettoyage = maintenant
                }
            }
        } catch (e: Exception) {
            // Only exceptions that escape the per-item catches reach here. They end the relay, and
            // the finally block still tears everything down.
            journaliserErreur("boucle du relais", e)
        } finally {
            // Copied with toList because fermerTcp and fermerUdp remove entries from the maps
            // being iterated.
            fluxTcp.values.toList().forEach { fermerTcp(it) }
            fluxUdp.values.toList().forEach { fermerUdp(it) }
            runCatching { selecteur.close() }
        }
    }

    private fun traiterCle(cle: SelectionKey) {
        // The attachment is the flow object given at register time, and it decides the handler.
        when (val objet = cle.attachment()) {
            is FluxUdp -> {
                if (cle.isReadable) lireUdp(objet)
            }
            is FluxTcp -> {
                // Connect completion is handled first. The isValid checks skip write and read if
                // connecterTcp ended the flow and so cancelled the key.
                if (cle.isConnectable) connecterTcp(objet)
                if (cle.isValid && cle.isWritable) ecrireVersDistant(objet)
                if (cle.isValid && cle.isReadable) lireTcp(objet)
            }
        }
    }

    // ---------------------------------------------------------------------
    // Réception d'un paquet depuis le tunnel
    // ---------------------------------------------------------------------

    private fun traiterPaquetDuTunnel(octets: ByteArray) {
        // Undecodable bytes are logged as outgoing with placeholder fields and otherwise dropped.
        val paquet = Paquet.decoder(octets)
        if (paquet == null) {
            journal.ajouter(
                LigneJournal(
                    heureMs = System.currentTimeMillis(),
                    sens = Sens.SORTANT,
                    protocole = "illisible",
                    source = "?",
                    destination = "?",
                    taille = octets.size,
                    drapeaux = "",
                    application = "inconnue",
                ),
            )
            return
        }

        when {
            // TCP is tested before UDP. Packets of any other protocol, ICMP included, are only
            // logged and never forwarded.
            paquet.tcp != null -> traiterTcp(paquet, octets)
            paquet.udp != null -> traiterUdp(paquet, octets)
            else -> journaliser(paquet, Sens.SORTANT, application = "inconnue")
        }
    }

    // ---------------------------------------------------------------------
    // UDP et DNS
    // ---------------------------------------------------------------------

    private fun traiterUdp(
        paquet: PaquetDecode,
        octets: ByteArray,
    ) {
        val udp = paquet.udp!!
        val cle = cle(paquet, udp.portSource, udp.portDestination)

        // An existing flow reuses its application. Attribution and socket setup happen only for
        // the first packet of a pair.
        var flux = fluxUdp[cle]
        if (flux == null) {
            val application = attribution(paquet, udp.portSource, udp.portDestination)
            journaliser(paquet, Sens.SORTANT, application)

            // At 512 open flows, the least recently used one (smallest dernierUsage) is closed to
            // make room.
            if (fluxUdp.size >= FLUX_UDP_MAX) {
                fluxUdp.values.minByOrNull { it.dernierUsage }?.let { fermerUdp(it) }
            }

            var canal: DatagramChannel? = null
            try {
                canal = DatagramChannel.open()
                canal.configureBlocking(false)
                // Protection must succeed before connect. On refusal the packet is dropped and no
                // flow is stored, so the next packet tries again.
                if (!protegerDatagramme(canal.socket())) {
                    canal.close()
                    journaliserErreur("protection UDP refusée", null)
                    return
                }
                // Connecting the datagram channel fixes its peer, so write needs no target and
                // read only receives datagrams from that server.
                canal.connect(
                    InetSocketAddress(
                        InetAddress.getByAddress(paquet.ip.destination),
                        udp.portDestination,
                    ),
                )
                flux =
                    FluxUdp(
                        canal = canal,
                        source = paquet.ip.source,
                        destination = paquet.ip.destination,
                        portSource = udp.portSource,
                        portDestination = udp.portDestination,
                        application = application,
                    )
                // Registered for OP_READ only, with the flow attached so that traiterCle can
                // dispatch replies to lireUdp.
                canal.register(selecteur, SelectionKey.OP_READ, flux)
                fluxUdp[cle] = flux
            } catch (e: IOException) {
                // The failure happens before the flow is stored, so only the half-open channel
                // needs closing. The packet is lost.
                runCatching { canal?.close() }
                journaliserErreur("ouverture UDP vers ${paquet.ip.destinationLisible}", e)
                return
            }
        } else {
            journaliser(paquet, Sens.SORTANT, flux.application)
        }

        flux.dernierUsage = System.currentTimeMillis()
        try {
            // Only the UDP payload, sliced from the raw tunnel bytes by debutDonnees and
            // longueurDonnees, is sent; the OS socket builds its own IP and UDP headers.
            flux.canal.write(
                ByteBuffer.wrap(octets, paquet.debutDonnees, paquet.longueurDonnees),
            )
        } catch (e: IOException) {
            journaliserErreur("envoi UDP vers ${paquet.ip.destinationLisible}", e)
            // A send failure drops the flow. A later packet for the same pair opens a new channel.
            fermerUdp(flux)
        }
    }

    private fun lireUdp(flux: FluxUdp) {
        tamponLecture.clear()
        val lu =
            try {
                flux.canal.read(tamponLecture)
            } catch (e: IOException) {
                fermerUdp(flux)
                return
            }
        // Zero means no datagram was waiting on the non-blocking channel.
        if (lu <= 0) return

        flux.dernierUsage = System.currentTimeMillis()
        // Only flows to Dns.PORT are parsed. Names are learned before the reply is built and
        // logged.
        if (flux.dns) noms.apprendre(Dns.analyserReponse(tamponLecture.array(), 0, lu))

        // La réponse repart dans le tunnel : source et destination sont inversées.
        val reponse =
            Constructeur.udp(
                source = flux.destination,
                destination = flux.source,
                portSource = flux.portDestination,
                portDestination = flux.portSource,
                donnees = tamponLecture.array(),
                debutDonnees = 0,
                longueurDonnees = lu,
            )
        // ecrireTunnel also logs the reply as incoming, under the flow's application.
        ecrireTunnel(reponse, flux.application)
    }

    private fun fermerUdp(flux: FluxUdp) {
        runCatching { flux.canal.close() }
        // FluxUdp does not keep its key, so the entry is removed by value, which scans the map.
        fluxUdp.values.remove(flux)
    }

    // ---------------------------------------------------------------------
    // TCP
    // ---------------------------------------------------------------------

    private fun traiterTcp(
        paquet: PaquetDecode,
        octets: ByteArray,
    ) {
        val tcp = paquet.tcp!!
        val cle = cle(paquet, tcp.portSource, tcp.portDestination)

        var flux = fluxTcp[cle]
        // Une nouvelle ouverture (SYN) sur une connexion déjà active réinitialise l'existante.
        if (flux != null && tcp.syn && !tcp.ack && flux.machine.etat >= MachineTcp.Etat.ETABLI) {
            fermerTcp(flux)
            flux = null
        }

        if (flux == null) {
            // A flow with no entry is logged here, because the existing-flow path logs at the
            // common journaliser call further down.
            val application = attribution(paquet, tcp.portSource, tcp.portDestination)
            journaliser(paquet, Sens.SORTANT, application)
            // Only a SYN without ACK opens a flow. Any other segment for an unknown pair gets a
            // RST unless it is itself a RST, so two ends never trade resets.
            if (tcp.syn && !tcp.ack) {
                // The local MSS is the MTU minus the IP header for the packet's version and the
                // minimum TCP header.
                val enTeteIp = if (paquet.ip.version == 6) Paquet.EN_TETE_IPV6 else Paquet.EN_TETE_IPV4_MIN
                // The initial sequence number is random and masked to its low 32 bits, so it lies
                // in 0..4294967295.
                val machine =
                    MachineTcp(
                        isn = Random.nextLong() and 0xFFFFFFFFL,
                        mssLocal = mtu - enTeteIp - Paquet.EN_TETE_TCP_MIN,
                    )
                val nouveau =
                    FluxTcp(
                        cle = cle,
                        machine = machine,
                        source = paquet.ip.source,
                        destination = paquet.ip.destination,
                        portSource = tcp.portSource,
                        portDestination = tcp.portDestination,
                        application = application,
                    )
                // Stored before its effects run, so a Terminer effect from surSyn can find the
                // entry and remove it.
                fluxTcp[cle] = nouveau
                executer(nouveau, machine.surSyn(tcp))
            } else if (!tcp.rst) {
                reinitialiserOrphelin(paquet, tcp, application)
            }
            // The socket is not connected yet, so interest ops are left alone until connecterTcp
            // sets them.
            return
        }

        journaliser(paquet, Sens.SORTANT, flux.application)
        flux.dernierUsage = System.currentTimeMillis()

        val effets =
            if (tcp.syn && !tcp.ack) {
                // SYN en double (retransmission).
                flux.machine.surSyn(tcp)
            } else {
                flux.machine.surSegment(tcp, octets, paquet.debutDonnees, paquet.longueurDonnees)
            }
        executer(flux, effets)
        // The effects may have queued remote data or changed the window, so OP_READ and OP_WRITE
        // are recomputed.
        mettreAJourInterets(flux)
    }

    /** Répond RST à un paquet pour une connexion inconnue. */
    private fun reinitialiserOrphelin(
        paquet: PaquetDecode,
        tcp: EnTeteTcp,
        application: String,
    ) {
        // The RST takes the peer's ACK number as its sequence when ACK is set. It acknowledges
        // sequence plus payload, plus one for SYN, modulo 2^32. For example, sequence 1000 with
        // 200 payload bytes gives 1200, and 0xFFFFFFF0 plus 32 bytes wraps to 16.
        val reponse =
            Constructeur.tcp(
                source = paquet.ip.destination,
                destination = paquet.ip.source,
                portSource = tcp.portDestination,
                portDestination = tcp.portSource,
                sequence = if (tcp.ack) tcp.acquittement else 0L,
                acquittement = (tcp.sequence + paquet.longueurDonnees + if (tcp.syn) 1 else 0) and 0xFFFFFFFFL,
                drapeaux = DrapeauxTcp.RST or DrapeauxTcp.ACK,
                fenetre = 0,
            )
        ecrireTunnel(reponse, application)
    }

    /** Exécute les effets produits par la machine d'état TCP. */
    private fun executer(
        flux: FluxTcp,
        effets: List<MachineTcp.Effet>,
    ) {
        // Effects are applied in the order the machine returned them.
        for (effet in effets) {
            when (effet) {
                is MachineTcp.Effet.Emettre -> {
                    val paquet = effet.paquet
                    // Endpoints and ports are swapped so the segment appears in the tunnel as sent
                    // by the remote server.
                    val octets =
                        Constructeur.tcp(
                            source = flux.destination,
                            destination = flux.source,
                            portSource = flux.portDestination,
                            portDestination = flux.portSource,
                            sequence = paquet.sequence,
                            acquittement = paquet.acquittement,
                            drapeaux = paquet.drapeaux,
                            fenetre = paquet.fenetre,
                            donnees = paquet.donnees,
                            debutDonnees = paquet.debut,
                            longueurDonnees = paquet.longueur,
                            mss = paquet.mss,
                        )
                    ecrireTunnel(octets, flux.application)
                }
                MachineTcp.Effet.ConnecterDistant -> ouvrirTcp(flux)
                is MachineTcp.Effet.EcrireDistant -> {
                    // The bytes are copied into a buffer owned by the flow, queued behind any
                    // pending data, and an immediate write is attempted.
                    val tampon = ByteBuffer.allocate(effet.longueur)
                    tampon.put(effet.donnees, effet.debut, effet.longueur)
                    tampon.flip()
                    flux.versDistant.addLast(tampon)
                    ecrireVersDistant(flux)
                }
                MachineTcp.Effet.FermerEmissionDistante -> {
                    // The half-close is deferred while data is still queued. ecrireVersDistant
                    // performs it once the queue empties.
                    flux.fermerEmissionDemandee = true
                    if (flux.versDistant.isEmpty()) fermerEmission(flux)
                }
                MachineTcp.Effet.Terminer -> fermerTcp(flux)
            }
            // Stops once the flow is closed and removed, so later effects in the list are not
            // applied to a closed channel.
            if (flux.machine.etat == MachineTcp.Etat.FERME && fluxTcp[flux.cle] == null) return
        }
    }

    private fun ouvrirTcp(flux: FluxTcp) {
        try {
            val canal = SocketChannel.open()
            canal.configureBlocking(false)
            // A refused protection is reported to the machine as a failed connection, whose
            // effects are run at once.
            if (!protegerSocket(canal.socket())) {
                canal.close()
                journaliserErreur("protection TCP refusée", null)
                executer(flux, flux.machine.surConnexionEchouee())
                return
            }
            flux.canal = canal
            // Registered for OP_CONNECT before connect is called, so a pending connection is
            // completed through traiterCle.
            canal.register(selecteur, SelectionKey.OP_CONNECT, flux)
            val immediat =
                canal.connect(
                    InetSocketAddress(
                        InetAddress.getByAddress(flux.destination),
                        flux.portDestination,
                    ),
                )
            // A non-blocking connect that completes at once is finished here rather than waiting
            // for OP_CONNECT.
            if (immediat) connecterTcp(flux)
        } catch (e: IOException) {
            journaliserErreur("ouverture TCP vers ${AdressesIp.lisible(flux.destination)}", e)
            executer(flux, flux.machine.surConnexionEchouee())
        }
    }

    private fun connecterTcp(flux: FluxTcp) {
        val canal = flux.canal ?: return
        val connecte =
            try {
                // finishConnect returns false while the connection is still pending, and the next
                // OP_CONNECT retries. An exception is reported as a failed connection.
                canal.finishConnect()
            } catch (e: IOException) {
                executer(flux, flux.machine.surConnexionEchouee())
                return
            }
        if (!connecte) return
        // The machine's effects for success are run, then interest ops switch the key from
        // OP_CONNECT to read and write.
        executer(flux, flux.machine.surConnexionReussie())
        mettreAJourInterets(flux)
    }

    private fun ecrireVersDistant(flux: FluxTcp) {
        val canal = flux.canal ?: return
        // Data queued before the connection completes stays queued until connecterTcp leads to the
        // next write.
        if (!canal.isConnected) return
        try {
            while (flux.versDistant.isNotEmpty()) {
                val tampon = flux.versDistant.first()
                val ecrit = canal.write(tampon)
                // Each accepted byte count is reported to the machine through surEcritureDistante.
                if (ecrit > 0) flux.machine.surEcritureDistante(ecrit)
                // A partial write means the socket's send buffer is full. The rest waits for
                // OP_WRITE, which mettreAJourInterets arms while the queue is not empty.
                if (tampon.hasRemaining()) break
                flux.versDistant.removeFirst()
            }
            if (flux.versDistant.isEmpty() && flux.fermerEmissionDemandee) fermerEmission(flux)
        } catch (e: IOException) {
            executer(flux, flux.machine.surErreurDistante())
            return
        }
        mettreAJourInterets(flux)
    }

    private fun fermerEmission(flux: FluxTcp) {
        // shutdownOutput sends a FIN to the server while the read side stays open. The flag is
        // cleared so it is not repeated.
        runCatching { flux.canal?.shutdownOutput() }
        flux.fermerEmissionDemandee = false
    }

    private fun lireTcp(flux: FluxTcp) {
        val canal = flux.canal ?: return
        // On ne lit que ce que la fenêtre côté tunnel peut accepter.
        val place = flux.machine.placeDansFenetreDistante()
        // With no room in the window toward the tunnel, the socket is not read. Recomputing the
        // interests drops OP_READ until the window reopens.
        if (place <= 0 || !flux.machine.peutEmettreVersNoyau) {
            mettreAJourInterets(flux)
            return
        }
        tamponLecture.clear()
        // The read is capped at the window room: with 3,000 bytes of room, at most 3,000 of the
        // 65,536-byte buffer are filled.
        tamponLecture.limit(minOf(tamponLecture.capacity(), place))
        val lu =
            try {
                canal.read(tamponLecture)
            } catch (e: IOException) {
                executer(flux, flux.machine.surErreurDistante())
                return
            }
        when {
            lu < 0 -> {
                // After end of stream, the flag keeps OP_READ from being armed again.
                flux.finDistanteRecue = true
                executer(flux, flux.machine.surFinDistante())
            }
            lu > 0 -> {
                flux.dernierUsage = System.currentTimeMillis()
                // Les réponses DNS reçues directement sur TCP servent aussi à nommer les adresses.
                if (flux.portDestination == Dns.PORT) {
                    noms.apprendre(Dns.analyserFluxTcp(tamponLecture.array(), 0, lu))
                }
                // The machine receives the bytes read and returns the segments to send into the
                // tunnel.
                executer(flux, flux.machine.surDonneesDistantes(tamponLecture.array(), 0, lu))
            }
        }
        mettreAJourInterets(flux)
    }

    /** Synchronise les intérêts OP_READ/OP_WRITE d'une socket avec l'état de la connexion. */
    private fun mettreAJourInterets(flux: FluxTcp) {
        val canal = flux.canal ?: return
        val cle = canal.keyFor(selecteur) ?: return
        // An unconnected channel keeps its OP_CONNECT interest, so nothing is changed here.
        if (!cle.isValid || !canal.isConnected) return
        // Interests start empty, so a key can sit idle until a later event re-arms it.
        var interets = 0
        if (!flux.finDistanteRecue && flux.machine.peutEmettreVersNoyau &&
            flux.machine.placeDansFenetreDistante() > 0
        ) {
            interets = interets or SelectionKey.OP_READ
        }
        if (flux.versDistant.isNotEmpty()) interets = interets or SelectionKey.OP_WRITE
        // Failures, such as a key cancelled meanwhile, are ignored.
        runCatching { cle.interestOps(interets) }
    }

    private fun fermerTcp(flux: FluxTcp) {
        // Closing the channel cancels its selector key. Clearing canal and the queue stops later
        // writes, and removing the entry ends lookups by key.
        runCatching { flux.canal?.close() }
        flux.canal = null
        flux.versDistant.clear()
        fluxTcp.remove(flux.cle)
    }

    // ---------------------------------------------------------------------
    // Nettoyage périodique
    // ---------------------------------------------------------------------

    private fun nettoyer(maintenant: Long) {
        // Iterates over a copy because fermerUdp removes entries.
        fluxUdp.values.toList().forEach { flux ->
            val delai = if (flux.dns) INACTIVITE_DNS_MS else INACTIVITE_UDP_MS
            if (maintenant - flux.dernierUsage > delai) fermerUdp(flux)
        }
        fluxTcp.values.toList().forEach { flux ->
            val inactivite = maintenant - flux.dernierUsage
            // Connexion distante qui ne répond pas : on la lâche.
            if (flux.machine.etat == MachineTcp.Etat.CONNEXION_DISTANTE && inactivite > CONNEXION_MS) {
                executer(flux, flux.machine.surConnexionEchouee())
            } else if (inactivite > INACTIVITE_TCP_MS) {
                executer(flux, flux.machine.abandonner())
            }
        }
    }

    // ---------------------------------------------------------------------
    // Tunnel et journal
    // ---------------------------------------------------------------------

    /** Écrit un paquet de réponse dans le tunnel et le journalise. */
    private fun ecrireTunnel(
        octets: ByteArray,
        application: String,
    ) {
        try {
            // The whole packet is written in one call.
            tunSortie.write(octets)
        } catch (e: IOException) {
            // Errors are not logged once arret is set, since they are expected then.
            if (!arret) journaliserErreur("écriture dans le tunnel", e)
            return
        }
        // The bytes just built are decoded again so the reply is logged with the same fields as
        // outgoing packets.
        val paquet = Paquet.decoder(octets) ?: return
        journaliser(paquet, Sens.ENTRANT, application)
    }

    /**
     * Construit la ligne de journal d'un paquet. Les ports n'existent que pour TCP et UDP ;
     * les autres protocoles n'ont que des adresses IP.
     */
    private fun journaliser(
        paquet: PaquetDecode,
        sens: Sens,
        application: String,
    ) {
        // Picks the log fields by transport protocol: TCP shows flags, ICMP shows its type, and
        // others show the IP protocol number.
        val quadruplet =
            when {
                paquet.tcp != null ->
                    Quadruplet(
                        protocole = "TCP",
                        portSource = paquet.tcp.portSource,
                        portDestination = paquet.tcp.portDestination,
                        drapeaux = DrapeauxTcp.lisible(paquet.tcp.drapeaux),
                    )
                paquet.udp != null ->
                    Quadruplet(
                        protocole = "UDP",
                        portSource = paquet.udp.portSource,
                        portDestination = paquet.udp.portDestination,
                        drapeaux = "",
                    )
                paquet.icmp != null ->
                    Quadruplet(
                        protocole = if (paquet.ip.version == 6) "ICMPv6" else "ICMP",
                        portSource = null,
                        portDestination = null,
                        drapeaux = "type ${paquet.icmp.type}",
                    )
                else ->
                    Quadruplet(
                        protocole = "autre (${paquet.ip.protocole})",
                        portSource = null,
                        portDestination = null,
                        drapeaux = "",
                    )
            }
        val ip = paquet.ip
        // Addresses carry a port only for TCP and UDP. Other protocols fall back to the plain
        // address.
        val source = quadruplet.portSource?.let { AdressesIp.avecPort(ip.source, it) } ?: ip.sourceLisible
        val destination =
            quadruplet.portDestination?.let { AdressesIp.avecPort(ip.destination, it) }
                ?: ip.destinationLisible
        // L'autre bout de la conversation, dont on cherche le nom.
        val distant = if (sens == Sens.SORTANT) ip.destinationLisible else ip.sourceLisible
        // nomDns is the name TableNoms returns for the remote address, if any.
        journal.ajouter(
            LigneJournal(
                heureMs = System.currentTimeMillis(),
                sens = sens,
                protocole = quadruplet.protocole,
                source = source,
                destination = destination,
                taille = ip.longueurTotale,
                drapeaux = quadruplet.drapeaux,
                application = application,
                nomDns = noms.nom(distant),
            ),
        )
    }

    // Holds the protocol-dependent parts of a log line. The ports are null when the protocol has
    // none.
    private data class Quadruplet(
        val protocole: String,
        val portSource: Int?,
        val portDestination: Int?,
        val drapeaux: String,
    )

    // Any failure, such as getByAddress rejecting an address of invalid length, yields "inconnue"
    // instead of an exception.
    private fun attribution(
        paquet: PaquetDecode,
        portSource: Int,
        portDestination: Int,
    ): String =
        runCatching {
            attribuer(
                paquet.ip.protocole,
                InetSocketAddress(InetAddress.getByAddress(paquet.ip.source), portSource),
                InetSocketAddress(InetAddress.getByAddress(paquet.ip.destination), portDestination),
            )
        }.getOrDefault("inconnue")

    // Builds keys of the form protocol/source:port>destination:port. A UDP packet from port 5000
    // to port 53 gives "17/<source>:5000><destination>:53". It is direction-sensitive, and replies
    // never go through it.
    private fun cle(
        paquet: PaquetDecode,
        portSource: Int,
        portDestination: Int,
    ): String =
        buildString {
            append(paquet.ip.protocole)
            append('/')
            append(paquet.ip.sourceLisible)
            append(':').append(portSource)
            append('>')
            append(paquet.ip.destinationLisible)
            append(':').append(portDestination)
        }

    // ---------------------------------------------------------------------
    // Types internes
    // ---------------------------------------------------------------------

    private class FluxTcp(
        val cle: String,
        val machine: MachineTcp,
        val source: ByteArray,
        val destination: ByteArray,
        val portSource: Int,
        val portDestination: Int,
        val application: String,
    ) {
        /**
         * Null until ouvrirTcp succeeds, and set back to null by fermerTcp. Handlers return early
         * while it is null.
         */
        var canal: SocketChannel? = null
        /**
         * Pending data for the server. The head buffer may be partly written, and its position
         * tracks what remains.
         */
        val versDistant = ArrayDeque<ByteBuffer>()
        /**
         * Set by a half-close effect while data is still queued, and cleared once shutdownOutput
         * has been called.
         */
        var fermerEmissionDemandee: Boolean = false
        /**
         * Set when the server's stream has ended, and keeps OP_READ off from then on.
         */
        var finDistanteRecue: Boolean = false
        /**
         * Refreshed by tunnel packets and remote data, and read by nettoyer for idle timeouts.
         */
        var dernierUsage: Long = System.currentTimeMillis()
    }

    // One connected datagram channel per UDP address and port pair, with the original endpoints
    // kept so replies can be rebuilt in reverse.
    private class FluxUdp(
        val canal: DatagramChannel,
        val source: ByteArray,
        val destination: ByteArray,
        val portSource: Int,
        val portDestination: Int,
        val application: String,
    ) {
        /**
         * Refreshed on each send and reply. Used for least-recently-used eviction and idle expiry.
         */
        var dernierUsage: Long = System.currentTimeMillis()
        /**
         * Marks flows whose destination port is the DNS port. They get the shorter timeout and
         * have their replies parsed for names.
         */
        val dns: Boolean get() = portDestination == Dns.PORT
    }

    companion object {
        /** MTU par défaut. */
        const val MTU_PAR_DEFAUT = 1500

        /**
         * Idle limits used by nettoyer. Because the check runs only about every five seconds, a
         * flow may stay open up to about five seconds past its limit.
         */
        private const val INACTIVITE_UDP_MS = 60_000L
        private const val INACTIVITE_DNS_MS = 15_000L
        private const val INACTIVITE_TCP_MS = 5 * 60_000L
        /**
         * How long a TCP flow may stay in CONNEXION_DISTANTE without activity before it is failed.
         */
        private const val CONNEXION_MS = 15_000L

        /** Nombre maximal de sockets UDP ouvertes en même temps. */
        private const val FLUX_UDP_MAX = 512
    }
}

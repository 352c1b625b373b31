/*
 * Runs the relay end to end over two named pipes. The test writes raw IP packets into one pipe and
 * the relay writes its replies into the other. A daemon thread splits the reply pipe back into
 * whole packets and queues them. Each scenario then sends crafted packets, waits for the relay to
 * consume them, and checks the replies and the journal the relay fills. The scenarios cover a DNS
 * exchange, a full TCP echo session with close, a segment for an unknown connection, and
 * descriptor use when UDP flows fail to open.
 */
package fr.nortano.androidcleaner.journal

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * Le relais de bout en bout : les deux sens du tunnel sont des tubes nommés sous target/, les
 * serveurs sont ouverts sur 127.0.0.1, seule adresse visée.
 */
class MoteurRelaisTest {
    /**
     * Loopback is both source and destination of every crafted packet, so ip, its 4 raw bytes,
     * fills both address fields.
     */
    private val local = InetAddress.getByName("127.0.0.1")
    private val ip = local.address
    /**
     * Shared with the relay; envoyer watches its outgoing-packet counter to know a written packet
     * has been read.
     */
    private val journal = JournalPaquets()
    /**
     * Filled only by the reader thread started in ouvrirLeTunnel and drained by recevoir, so
     * replies come back in the order the relay wrote them.
     */
    private val recus = LinkedBlockingQueue<ByteArray>()
    private lateinit var versTunnel: FileOutputStream
    private lateinit var relais: MoteurRelais

    /**
     * Any old file is deleted first, because mkfifo fails on an existing path. The assertion fails
     * the setup if the mkfifo command is missing or returns non-zero.
     */
    private fun tube(nom: String) = File("target/$nom").apply {
        delete()
        parentFile.mkdirs()
        assertEquals(0, ProcessBuilder("mkfifo", path).start().waitFor())
    }

    /**
     * Opening one end of a FIFO blocks until the other end is opened. Each reading side is
     * therefore opened on another thread with supplyAsync while the test thread opens the matching
     * writer. The future is joined only afterwards; opening both ends on the same thread in
     * sequence would deadlock.
     */
    @Before
    fun ouvrirLeTunnel() {
        val entree = tube("tunnel-entree")
        val sortie = tube("tunnel-sortie")
        val entreeRelais = CompletableFuture.supplyAsync { FileInputStream(entree) }
        versTunnel = FileOutputStream(entree)
        val lecture = CompletableFuture.supplyAsync { FileInputStream(sortie) }
        val sortieRelais = FileOutputStream(sortie)
        // The two predicates always return true and the resolver always names the application
        // "appli", which the last assertion of the DNS test checks on every journal line.
        relais = MoteurRelais(entreeRelais.get(), sortieRelais, journal, { true }, { true }, { _, _, _ -> "appli" })
        relais.demarrer()
        val flux = DataInputStream(lecture.get())
        // runCatching ends the loop quietly once the pipe closes and readFully throws at end of
        // stream.
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    // Un paquet IP à la fois : l'en-tête dit sa longueur.
                    val debut = ByteArray(4).also(flux::readFully)
                    // The 16-bit value at offset 2 is the total length of the IPv4 packets this
                    // test builds. For example, a 44-byte SYN,ACK gives a 44-byte array whose
                    // first 4 bytes are already filled, so 40 more are read.
                    val paquet = debut.copyOf(Paquet.lire16(debut, 2))
                    flux.readFully(paquet, 4, paquet.size - 4)
                    recus.add(paquet)
                }
            }
        }
    }

    /**
     * The relay is stopped before the test's write end closes.
     */
    @After
    fun fermer() {
        relais.arreter()
        versTunnel.close()
    }

    /** Écrit un paquet, puis attend que le relais l'ait lu : un tube ne garde pas les frontières. */
    private fun envoyer(paquet: ByteArray) {
        // Writing returns before the relay reads, so the call waits until the counter moves past
        // this baseline. It polls every 5 ms and gives up after 5 s without failing; a missing
        // reply is caught later by recevoir.
        val avant = journal.instantane().paquetsSortants
        versTunnel.write(paquet)
        val limite = System.currentTimeMillis() + 5_000
        while (journal.instantane().paquetsSortants == avant && System.currentTimeMillis() < limite) Thread.sleep(5)
    }

    /**
     * Fails after 5 s with no packet. Otherwise it checks both the IPv4 header checksum and the
     * TCP/UDP checksum of every reply before handing back the decoded form.
     */
    private fun recevoir(): PaquetDecode {
        val octets = recus.poll(5, TimeUnit.SECONDS)
        assertNotNull("aucun paquet sorti du tunnel", octets)
        val paquet = Paquet.decoder(octets!!)!!
        assertTrue(Sommes.ipv4Valide(octets, 0, paquet.ip.debutCharge))
        assertTrue(Sommes.transportValide(paquet, octets))
        dernier = octets
        return paquet
    }

    /**
     * Payload offsets in a decoded packet index into these raw bytes, so callers slice data from
     * here right after recevoir.
     */
    private var dernier = ByteArray(0)

    /**
     * Builds a loopback-to-loopback segment advertising a 65,535-byte window. The optional MSS
     * adds a 4-byte option to the header.
     */
    private fun tcp(portSource: Int, port: Int, sequence: Long, acquittement: Long, drapeaux: Int, donnees: ByteArray = ByteArray(0), mss: Int? = null) =
        Constructeur.tcp(ip, ip, portSource, port, sequence, acquittement, drapeaux, 65_535, donnees, mss = mss)

    @Test
    fun dnsPuisEchoTcpEtOrphelin() {
        // Le résolveur : une réponse A vers 127.0.0.1 pour la question reçue.
        val resolveur = DatagramSocket(53, local)
        thread(isDaemon = true) {
            val tampon = ByteArray(512)
            val requete = DatagramPacket(tampon, tampon.size).also(resolveur::receive)
            val question = tampon.copyOf(requete.length)
            // The reply is the received question with one answer appended that points to
            // 127.0.0.1. The three patched header bytes turn the copied query into a response
            // carrying that answer.
            val reponse = question + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + ip
            reponse[2] = 0x81.toByte(); reponse[3] = 0x80.toByte(); reponse[7] = 1
            resolveur.send(DatagramPacket(reponse, reponse.size, requete.socketAddress))
        }
        val requete = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 7) + "exemple".toByteArray() +
            byteArrayOf(4) + "test".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
        // The reply must come back from port 53 to the query's source port 40,001.
        envoyer(Constructeur.udp(ip, ip, 40_001, 53, requete))
        val reponseDns = recevoir()
        assertEquals(53 to 40_001, reponseDns.udp!!.portSource to reponseDns.udp!!.portDestination)
        // The test decodes the relayed answer itself; the relay learning this name is what later
        // makes exemple.test appear in the SYN line.
        assertEquals(listOf(Dns.Enregistrement("exemple.test", ip)),
            Dns.analyserReponse(dernier, reponseDns.debutDonnees, reponseDns.longueurDonnees))
        resolveur.close()

        // Un serveur d'écho.
        val serveur = ServerSocket(0, 1, local)
        val port = serveur.localPort
        thread(isDaemon = true) {
            serveur.accept().use { s -> s.getInputStream().copyTo(s.getOutputStream()) }
        }
        // The SYN uses sequence 1000, so the SYN,ACK must acknowledge 1001 because SYN consumes
        // one number. It must also carry the relay's own MSS option.
        envoyer(tcp(40_000, port, 1000, 0, DrapeauxTcp.SYN, mss = 1400))
        val synAck = recevoir().tcp!!
        assertEquals(DrapeauxTcp.SYN or DrapeauxTcp.ACK, synAck.drapeaux)
        assertEquals(1001L, synAck.acquittement)
        assertNotNull(synAck.mss)
        // The relay's initial sequence plus one, the first byte the test will acknowledge.
        var nous = synAck.sequence + 1
        envoyer(tcp(40_000, port, 1001, nous, DrapeauxTcp.ACK))
        // "bonjour" is 7 bytes sent at 1001, so the relay first acknowledges 1008, then the echoed
        // bytes arrive as a separate packet.
        envoyer(tcp(40_000, port, 1001, nous, DrapeauxTcp.PSH or DrapeauxTcp.ACK, "bonjour".toByteArray()))
        assertEquals(1008L, recevoir().tcp!!.acquittement)
        val echo = recevoir()
        assertEquals("bonjour", String(dernier, echo.debutDonnees, echo.longueurDonnees))
        // Advances past the 7 echoed bytes so the next segments acknowledge them.
        nous += 7
        // The FIN at 1008 is acknowledged as 1009. Closing our side makes the echo server see end
        // of stream and close, hence the relay's own FIN,ACK, which the final ACK (nous + 1)
        // acknowledges.
        envoyer(tcp(40_000, port, 1008, nous, DrapeauxTcp.FIN or DrapeauxTcp.ACK))
        assertEquals(1009L, recevoir().tcp!!.acquittement)
        val fin = recevoir().tcp!!
        assertEquals(DrapeauxTcp.FIN or DrapeauxTcp.ACK, fin.drapeaux)
        envoyer(tcp(40_000, port, 1009, nous + 1, DrapeauxTcp.ACK))

        // Un segment pour une connexion inconnue reçoit un RST.
        envoyer(tcp(40_002, port, 5000, 777, DrapeauxTcp.ACK))
        val rst = recevoir().tcp!!
        assertEquals(DrapeauxTcp.RST or DrapeauxTcp.ACK, rst.drapeaux)
        assertEquals(777L, rst.sequence)

        val lignes = journal.instantane().lignes
        val syn = lignes.first { it.drapeaux == "SYN" }
        // 44 bytes is 20 of IPv4 header plus 20 of TCP plus the 4-byte MSS option.
        assertEquals(Sens.SORTANT to 44, syn.sens to syn.taille)
        // Fields of a line's text are separated by two spaces. The fourth holds "source →
        // destination", and the destination shows the learned name before the bracketed address.
        assertEquals("exemple.test:$port [127.0.0.1]", syn.texte().split("  ")[3].substringAfter(" → "))
        assertTrue(lignes.any { it.sens == Sens.ENTRANT && it.drapeaux == "SYN,ACK" && it.nomDns == "exemple.test" })
        // The echoed segment is 20 bytes of IP, 20 of TCP and the 7 payload bytes.
        assertTrue(lignes.any { it.sens == Sens.ENTRANT && it.drapeaux == "ACK,PSH" && it.taille == 20 + 20 + 7 })
        assertTrue(lignes.all { it.application == "appli" })
        val totaux = journal.instantane()
        assertEquals(lignes.count { it.sens == Sens.SORTANT }.toLong(), totaux.paquetsSortants)
        assertEquals(lignes.filter { it.sens == Sens.ENTRANT }.sumOf { it.taille }.toLong(), totaux.octetsEntrants)
    }

    @Test
    fun fluxUdpQuiNePeutSOuvrirNeGardePasSaPrise() {
        // Counts the process's open descriptors by listing /proc/self/fd.
        val prises = { File("/proc/self/fd").list()!!.size }
        // Les flux laissés par les tests précédents sont fermés par le ramasse-miettes : on le
        // laisse finir avant de compter, pour qu'il ne ferme rien pendant la mesure.
        System.gc()
        // Collecting and pausing first lets earlier tests' unreachable streams be finalized before
        // the baseline count, not during the measurement.
        Thread.sleep(200)
        val avant = prises()
        // Le port 0 fait échouer connect : chaque datagramme tente un nouveau flux.
        repeat(5) { envoyer(Constructeur.udp(ip, ip, 40_003, 0, "x".toByteArray())) }
        // Le RST de ce segment orphelin dit que le sélecteur a traité les datagrammes.
        envoyer(tcp(40_004, 9, 5000, 777, DrapeauxTcp.ACK))
        recevoir()
        val apres = prises()
        // Five failed flow openings must not leave the count above the baseline.
        assertTrue("$avant prises avant, $apres après", apres <= avant)
    }
}

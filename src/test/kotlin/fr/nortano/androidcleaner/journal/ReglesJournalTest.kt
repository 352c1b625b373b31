/*
 * Unit-tests the journal building blocks without Android or a network. The building blocks are
 * IPv4/IPv6 packet decoding and construction, Internet checksums, DNS answer parsing over UDP and
 * TCP framing, and the TCP state machine. They also include the ring buffer and journal totals,
 * line formatting and filtering, IPv6 text form, and the empty-list and label helpers. Packets are
 * built with Constructeur and fed back through Paquet.decoder, so each round trip checks both
 * sides. MachineTcp is driven purely through its returned effects, with each test first bringing a
 * machine to the established state.
 */
package fr.nortano.androidcleaner.journal

import java.net.InetAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Two IPv4 and two IPv6 addresses as raw bytes (4 and 16 long). Mixing families within one packet
 * is rejected.
 */
private val A = byteArrayOf(10, 0, 0, 2)
private val B = byteArrayOf(127, 0, 0, 1)
private val A6 = InetAddress.getByName("2001:db8::2").address
private val B6 = InetAddress.getByName("::1").address

class PaquetTest {
    @Test
    fun ipv4Ipv6EtTransport() {
        // The sequence sits just below 2^32 to check it decodes as an unsigned Long. The MSS
        // option gives a 24-byte TCP header, so the total is 20 + 24 = 44 and data starts at 44
        // with length 0.
        val tcp = Constructeur.tcp(A, B, 40_000, 443, 0xFFFF_FFF0L, 7, DrapeauxTcp.SYN, 1000, mss = 1460)
        val decode = Paquet.decoder(tcp)!!
        assertEquals(EnTeteIp(4, Protocoles.TCP, A, B, 20, 44), decode.ip)
        assertEquals(EnTeteTcp(40_000, 443, 0xFFFF_FFF0L, 7, DrapeauxTcp.SYN, 1000, 24, 1460), decode.tcp)
        assertEquals(44 to 0, decode.debutDonnees to decode.longueurDonnees)
        // The IPv6 total of 51 counts the 40-byte fixed header, the 8-byte UDP header and 3 data
        // bytes. UDP length is 11 and data starts at 48.
        val udp = Paquet.decoder(Constructeur.udp(A6, B6, 5353, 53, byteArrayOf(1, 2, 3)))!!
        assertEquals(6 to 51, udp.ip.version to udp.ip.longueurTotale)
        assertEquals(EnTeteUdp(5353, 53, 11), udp.udp)
        assertEquals(48 to 3, udp.debutDonnees to udp.longueurDonnees)
    }

    @Test
    fun enTetesIncoherentsOuTronques() {
        // 43 bytes: 20 of IPv4, 20 of TCP, 3 of data. Each following case breaks one header field
        // and must yield null.
        val tcp = Constructeur.tcp(A, B, 1, 2, 0, 0, DrapeauxTcp.ACK, 0, "abc".toByteArray())
        // A readable length of 30 is shorter than the 43 the IP header declares.
        assertNull(Paquet.decoder(tcp, 30))
        // 0x44 keeps version 4 but declares a 16-byte header, below the 20-byte minimum.
        assertNull(Paquet.decoder(tcp.copyOf().also { it[0] = 0x44 }))
        // A total length of 16 cannot even hold the IP header.
        assertNull(Paquet.decoder(tcp.copyOf().also { Paquet.ecrire16(it, 2, 16) }))
        // Offset 32 is the TCP data-offset byte (20 + 12). 0xF0 declares a 60-byte TCP header,
        // which exceeds the packet.
        assertNull(Paquet.decoder(tcp.copyOf().also { it[32] = 0xF0.toByte() }))
        assertNull(Paquet.decoder(ByteArray(0)))
        assertNull(Paquet.decoder(byteArrayOf(0x50)))
        // Padding beyond the IP total is not payload.
        assertEquals(3, Paquet.decoder(tcp + ByteArray(10))!!.longueurDonnees)
    }

    @Test
    fun optionsTcpEtMss() {
        // Builds a bare TCP header followed by the given option bytes, with data offset = total
        // length / 4. Every call passes a multiple of 4 option bytes, so the offset is exact.
        fun avecOptions(vararg options: Int): EnTeteTcp? {
            val o = ByteArray(20 + options.size)
            o[12] = (((20 + options.size) / 4) shl 4).toByte()
            options.forEachIndexed { i, v -> o[20 + i] = v.toByte() }
            return Paquet.decoderTcp(o, 0, o.size)
        }
        // Two NOPs are skipped before the MSS option, whose value 0x0578 is 1400.
        assertEquals(1400, avecOptions(1, 1, 2, 4, 0x05, 0x78, 0, 0)!!.mss)
        // A leading end-of-options byte stops parsing, so the MSS after it is never read.
        assertNull(avecOptions(0, 1, 2, 4, 0x05, 0x78, 0, 0)!!.mss)
        // An MSS option declaring length 3 instead of 4 is not taken.
        assertNull(avecOptions(2, 3, 0x05, 0x78)!!.mss)
        // An unknown kind 8 with length 2 is skipped by its length, then the MSS is found.
        assertEquals(1400, avecOptions(8, 2, 2, 4, 0x05, 0x78, 0, 0)!!.mss)
    }
}

class SommesEtConstructeurTest {
    @Test
    fun sommeInternet() {
        val rfc1071 = byteArrayOf(0x00, 0x01, 0xF2.toByte(), 0x03, 0xF4.toByte(), 0xF5.toByte(), 0xF6.toByte(), 0xF7.toByte())
        // The 8-byte vector folds to 0x220D.
        assertEquals(0x220D, Sommes.internet(rfc1071, 0, 8))
        // An odd trailing byte is summed as the high half of a 16-bit word, 0x0100.
        assertEquals(Sommes.finaliser(0x0100L), Sommes.internet(byteArrayOf(1), 0, 1))
        val tcp = Constructeur.tcp(A, B, 1, 2, 3, 4, DrapeauxTcp.ACK, 5, "donnees".toByteArray())
        assertTrue(Sommes.ipv4Valide(tcp, 0, 20))
        assertTrue(Sommes.transportValide(Paquet.decoder(tcp)!!, tcp))
        // Corrupting the last payload byte must make the transport checksum fail.
        tcp[tcp.size - 1] = 0
        assertFalse(Sommes.transportValide(Paquet.decoder(tcp)!!, tcp))
        // Offset 26 is the UDP checksum field (20 + 6). Zero there means no checksum for UDP over
        // IPv4 and is accepted.
        val udp = Constructeur.udp(A, B, 1, 2, byteArrayOf(9)).also { Paquet.ecrire16(it, 26, 0) }
        assertTrue(Sommes.transportValide(Paquet.decoder(udp)!!, udp))
    }

    @Test
    fun allersRetours() {
        val donnees = "xxbonjourxx".toByteArray()
        // The sequence 2^32 + 5 is kept modulo 2^32 as 5, and the 70,000 window is clamped to
        // 0xFFFF. The last two arguments take 7 bytes from offset 2, which is "bonjour" out of
        // "xxbonjourxx".
        val tcp = Constructeur.tcp(A6, B6, 1, 2, (1L shl 32) + 5, 6, DrapeauxTcp.PSH or DrapeauxTcp.ACK, 70_000, donnees, 2, 7)
        val decode = Paquet.decoder(tcp)!!
        assertEquals("bonjour", String(tcp, decode.debutDonnees, decode.longueurDonnees))
        assertEquals(5L to 0xFFFF, decode.tcp!!.sequence to decode.tcp!!.fenetre)
        assertTrue(Sommes.transportValide(decode, tcp))
        val udp = Constructeur.udp(A, B, 3, 4, donnees, 2, 7)
        assertEquals("bonjour", Paquet.decoder(udp)!!.let { String(udp, it.debutDonnees, it.longueurDonnees) })
        // An IPv4 source with an IPv6 destination is refused with IllegalArgumentException.
        assertTrue(runCatching { Constructeur.udp(A, B6, 1, 2, donnees) }.exceptionOrNull() is IllegalArgumentException)
    }
}

class DnsTest {
    /**
     * Length-prefixed labels ending with a zero byte.
     */
    private fun nom(vararg etiquettes: String) =
        etiquettes.flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }.toByteArray() + byteArrayOf(0)

    private fun reponse(reponses: Int, vararg enregistrements: ByteArray): ByteArray =
        byteArrayOf(0, 1, 0x81.toByte(), 0x80.toByte(), 0, 1, 0, reponses.toByte(), 0, 0, 0, 0) +
            nom("www", "exemple", "fr") + byteArrayOf(0, 1, 0, 1) + enregistrements.fold(ByteArray(0)) { a, b -> a + b }

    /**
     * Class 1, TTL 60, and a single-byte data length, which suffices for these short records.
     */
    private fun enregistrement(nom: ByteArray, type: Int, donnees: ByteArray) =
        nom + byteArrayOf(0, type.toByte(), 0, 1, 0, 0, 0, 60, 0, donnees.size.toByte()) + donnees

    private val pointeurQuestion = byteArrayOf(0xC0.toByte(), 12)

    @Test
    fun pointeursEtChainesCname() {
        val cname = enregistrement(pointeurQuestion, 5, nom("cdn", "exemple", "net"))
        val a = enregistrement(nom("cdn", "exemple", "net"), 1, A)
        val aaaa = enregistrement(byteArrayOf(0xC0.toByte(), 44), 28, A6)
        val message = reponse(3, cname, a, aaaa)
        assertEquals(listOf(Dns.Enregistrement("www.exemple.fr", A), Dns.Enregistrement("www.exemple.fr", A6)),
            Dns.analyserReponse(message, 0, message.size))
    }

    @Test
    fun troncaturesRequetesEtBoucles() {
        val message = reponse(2, enregistrement(pointeurQuestion, 1, A), enregistrement(pointeurQuestion, 1, B))
        // Cutting 2 bytes leaves the second record's address incomplete, so only the first answer
        // survives.
        assertEquals(listOf(Dns.Enregistrement("www.exemple.fr", A)), Dns.analyserReponse(message, 0, message.size - 2))
        // Byte 2 becomes 1, which clears the response bit, so the message is read as a query and
        // yields nothing.
        assertEquals(emptyList<Dns.Enregistrement>(), Dns.analyserReponse(message.copyOf().also { it[2] = 1 }, 0, message.size))
        // 11 bytes cannot hold the 12-byte header.
        assertEquals(emptyList<Dns.Enregistrement>(), Dns.analyserReponse(message, 0, 11))
        // The question name becomes a pointer to itself; the loop must be detected and give an
        // empty list rather than hang.
        val boucle = message.copyOf().also { it[12] = 0xC0.toByte(); it[13] = 12 }
        assertEquals(emptyList<Dns.Enregistrement>(), Dns.analyserReponse(boucle, 0, boucle.size))

        // DNS over TCP prefixes each message with a 2-byte length; the message is short enough for
        // the low byte alone. The stream skips a leading byte via offset 1, holds two full frames
        // of 2 answers each, and ends with a frame claiming 50 bytes but carrying 1, which is
        // ignored, giving 4.
        val cadre = byteArrayOf(0, message.size.toByte()) + message
        val flux = byteArrayOf(9) + cadre + cadre + byteArrayOf(0, 50, 1)
        assertEquals(4, Dns.analyserFluxTcp(flux, 1, flux.size - 1).size)
    }
}

class MachineTcpTest {
    /**
     * Ports 1 and 2 and a 20-byte header; only sequence, acknowledgement, flags, window and MSS
     * vary.
     */
    private fun segment(seq: Long, ack: Long, drapeaux: Int, fenetre: Int = 10_000, mss: Int? = null) =
        EnTeteTcp(1, 2, seq, ack, drapeaux, fenetre, 20, mss)

    /**
     * The handshake with local ISN 500 and local MSS 1000 runs as follows. A peer SYN at 100 with
     * MSS 400 asks for the remote connection. Success emits SYN,ACK 500/101 carrying MSS 1000. The
     * peer's ACK of 501 produces no effect and reaches ETABLI.
     */
    private fun etablie(): MachineTcp {
        val m = MachineTcp(isn = 500, mssLocal = 1000)
        assertEquals(listOf(MachineTcp.Effet.ConnecterDistant), m.surSyn(segment(100, 0, DrapeauxTcp.SYN, mss = 400)))
        val synAck = (m.surConnexionReussie().single() as MachineTcp.Effet.Emettre).paquet
        assertEquals(MachineTcp.SegmentAEmettre(500, 101, DrapeauxTcp.SYN or DrapeauxTcp.ACK, m.fenetreLocale, synAck.donnees, mss = 1000), synAck)
        assertEquals(emptyList<MachineTcp.Effet>(), m.surSegment(segment(101, 501, DrapeauxTcp.ACK), ByteArray(0), 0, 0))
        assertEquals(MachineTcp.Etat.ETABLI, m.etat)
        return m
    }

    @Test
    fun donneesDansLOrdreEtChevauchantes() {
        val m = etablie()
        val octets = "abcdefghij".toByteArray()
        // 6 in-order bytes at 101 are written onward whole and acknowledged up to 107.
        val effets = m.surSegment(segment(101, 501, DrapeauxTcp.ACK), octets, 0, 6)
        assertEquals(MachineTcp.Effet.EcrireDistant(octets, 0, 6), effets[0])
        assertEquals(107L, (effets[1] as MachineTcp.Effet.Emettre).paquet.acquittement)
        // The segment at 104 with 7 bytes repeats 104 to 106. Only the 4 new bytes, from index 6,
        // are written, and the acknowledgement moves to 111.
        val chevauche = m.surSegment(segment(104, 501, DrapeauxTcp.ACK), octets, 3, 7)
        assertEquals(MachineTcp.Effet.EcrireDistant(octets, 6, 4), chevauche[0])
        assertEquals(111L, m.acquittementLocal)
        // A fully old segment writes nothing and only re-sends an acknowledgement.
        val ancien = m.surSegment(segment(101, 501, DrapeauxTcp.ACK), octets, 0, 3)
        assertTrue(ancien.single() is MachineTcp.Effet.Emettre)
        // The 6 + 4 bytes written onward stay pending until reported written. Reporting 15 leaves
        // 0, not a negative count.
        assertEquals(10, m.enAttenteVersDistant)
        m.surEcritureDistante(15)
        assertEquals(0, m.enAttenteVersDistant)
    }

    @Test
    fun fenetreEtDecoupageVersLApp() {
        val m = etablie()
        // The peer advertises a 1000-byte window. 3000 bytes are then cut by the peer's MSS of 400
        // and that window into 400, 400 and 200, at 501, 901 and 1301. With the window full, more
        // data emits nothing.
        m.surSegment(segment(101, 501, DrapeauxTcp.ACK, fenetre = 1000), ByteArray(0), 0, 0)
        val segments = m.surDonneesDistantes(ByteArray(3000), 0, 3000).map { (it as MachineTcp.Effet.Emettre).paquet }
        assertEquals(listOf(400, 400, 200), segments.map { it.longueur })
        assertEquals(listOf(501L, 901L, 1301L), segments.map { it.sequence })
        assertEquals(0, m.placeDansFenetreDistante())
        assertEquals(emptyList<MachineTcp.Effet>(), m.surDonneesDistantes(ByteArray(10), 0, 10))
    }

    @Test
    fun finDesDeuxCotesEtReinitialisation() {
        val m = etablie()
        // A peer FIN at 101 first closes the sending side onward, then is acknowledged as 102. The
        // local FIN that follows moves to DERNIER_ACK, and the peer's ACK of 502 ends the
        // connection.
        val effets = m.surSegment(segment(101, 501, DrapeauxTcp.FIN or DrapeauxTcp.ACK), ByteArray(0), 0, 0)
        assertEquals(MachineTcp.Effet.FermerEmissionDistante, effets[0])
        assertEquals(102L, (effets[1] as MachineTcp.Effet.Emettre).paquet.acquittement)
        assertEquals(MachineTcp.Etat.FIN_RECU, m.etat)
        assertEquals(DrapeauxTcp.FIN or DrapeauxTcp.ACK, (m.surFinDistante().single() as MachineTcp.Effet.Emettre).paquet.drapeaux)
        assertEquals(MachineTcp.Etat.DERNIER_ACK, m.etat)
        assertEquals(listOf(MachineTcp.Effet.Terminer), m.surSegment(segment(102, 502, DrapeauxTcp.ACK), ByteArray(0), 0, 0))

        // Closing locally first gives FIN_ENVOYE. A peer FIN that also acknowledges 502 closes
        // both directions at once.
        val distante = etablie()
        distante.surFinDistante()
        assertEquals(MachineTcp.Etat.FIN_ENVOYE, distante.etat)
        distante.surSegment(segment(101, 502, DrapeauxTcp.FIN or DrapeauxTcp.ACK), ByteArray(0), 0, 0)
        assertEquals(MachineTcp.Etat.FERME, distante.etat)

        assertEquals(listOf(MachineTcp.Effet.Terminer), etablie().surSegment(segment(101, 501, DrapeauxTcp.RST), ByteArray(0), 0, 0))
        // If the remote connection fails after a SYN, the peer gets RST,ACK and the machine
        // terminates.
        val echec = MachineTcp(isn = 1, mssLocal = 1000).apply { surSyn(segment(9, 0, DrapeauxTcp.SYN)) }.surConnexionEchouee()
        assertEquals(DrapeauxTcp.RST or DrapeauxTcp.ACK, (echec[0] as MachineTcp.Effet.Emettre).paquet.drapeaux)
        assertEquals(MachineTcp.Effet.Terminer, echec[1])
    }
}

class JournalEtLignesTest {
    /**
     * Timestamp 0 and fixed addresses, so only direction, size, application and name vary.
     */
    private fun ligne(sens: Sens, taille: Int, application: String = "Navigateur", nom: String? = null) =
        LigneJournal(0, sens, "TCP", "10.0.0.2:40000", "[2001:db8::1]:443", taille, "ACK", application, nom)

    @Test
    fun tamponCirculaire() {
        // Capacity 3: after adding 1 to 5 only the last three remain, while ajoutes still counts
        // all 5. Capacity 0 is rejected.
        val tampon = TamponCirculaire<Int>(3)
        (1..5).forEach(tampon::ajouter)
        assertEquals(listOf(3, 4, 5), tampon.liste())
        assertEquals(5L to 3, tampon.ajoutes to tampon.taille)
        tampon.vider()
        assertEquals(emptyList<Int>(), tampon.liste())
        assertTrue(runCatching { TamponCirculaire<Int>(0) }.isFailure)
    }

    @Test
    fun totauxEcraseesEtVersion() {
        // Capacity 2 with three lines: totals cover all three (2 out, 1 in, 160 and 40 bytes)
        // though one was overwritten, and version counts each addition. The filter matches the
        // application case-insensitively. It shrinks the lines but not total or the counters.
        // Clearing resets counts yet bumps version to 4.
        val journal = JournalPaquets(2)
        journal.ajouter(ligne(Sens.SORTANT, 60))
        journal.ajouter(ligne(Sens.ENTRANT, 40, "Messagerie"))
        journal.ajouter(ligne(Sens.SORTANT, 100))
        val tout = journal.instantane()
        assertEquals(listOf(2L, 1L, 160L, 40L, 1L, 3L), listOf(tout.paquetsSortants, tout.paquetsEntrants, tout.octetsSortants, tout.octetsEntrants, tout.ecrasees, tout.version))
        val filtre = journal.instantane("messagerie")
        assertEquals(1 to 2, filtre.lignes.size to filtre.total)
        assertEquals(2L, filtre.paquetsSortants)
        journal.vider()
        val vide = journal.instantane()
        assertEquals(Triple(0, 0L, 4L), Triple(vide.total, vide.ecrasees, vide.version))
    }

    @Test
    fun texteNomsEtFiltre() {
        val heure = Formatage.heure(0)
        // Outgoing lines attach the name to the destination; the incoming case attaches it to the
        // first address. Sizes above 999 use U+202F narrow no-break spaces as thousands
        // separators.
        assertEquals("$heure  ↑  TCP  10.0.0.2:40000 → exemple.fr:443 [2001:db8::1]  60 o  ACK  Navigateur",
            ligne(Sens.SORTANT, 60, nom = "exemple.fr").texte())
        assertTrue(ligne(Sens.ENTRANT, 1234567, nom = "n").texte().contains("n:40000 [10.0.0.2] → [2001:db8::1]:443  1\u202F234\u202F567 o"))
        assertEquals("nom [2001:db8::1]", LigneJournal.avecNom("2001:db8::1", "nom"))
        // The filter is trimmed and case-insensitive and also searches the learned name. A blank
        // filter matches every line.
        assertTrue(ligne(Sens.SORTANT, 60, nom = "exemple.fr").correspond("  EXEMPLE "))
        assertFalse(ligne(Sens.SORTANT, 60).correspond("udp"))
        assertTrue(ligne(Sens.SORTANT, 60).correspond(" "))
    }

    @Test
    fun adressesIpv6() {
        fun lisible(texte: String) = AdressesIp.lisible(InetAddress.getByName(texte).address)
        // Only the longest run of zero groups is compressed, and only if it has at least two
        // groups. Between equal runs the first wins, as in 2001:db8::1:0:0:1.
        assertEquals(listOf("::1", "fe80::", "::", "1:0:2:3:4:5:6:7", "1:0:0:4::7", "2001:db8::1:0:0:1"),
            listOf("::1", "fe80::", "::", "1:0:2:3:4:5:6:7", "1:0:0:4:0:0:0:7", "2001:db8:0:0:1:0:0:1").map(::lisible))
        // IPv6 gets brackets when a port is appended; IPv4 does not.
        assertEquals("[::1]:53", AdressesIp.avecPort(B6, 53))
        assertEquals("127.0.0.1:53", AdressesIp.avecPort(B, 53))
    }

    @Test
    fun messagesDeListeVideEtLibellesCourts() {
        // A non-zero second argument means lines are shown, so there is no message. With none
        // shown, a non-blank filter gives the no-match text. A blank filter gives the waiting text
        // when the first argument is true and the capture-off text otherwise.
        assertNull(messageListeVide(true, 1, 5, "x"))
        assertEquals("Aucune ligne ne correspond au filtre.", messageListeVide(true, 0, 5, "x"))
        assertEquals("En attente du premier paquet…", messageListeVide(true, 0, 5, " "))
        assertEquals("Aucun paquet. Activez la capture pour commencer.", messageListeVide(false, 0, 0, "x"))
        // 28 characters are kept as they are; longer labels are cut to 27 plus an ellipsis.
        assertEquals("a".repeat(28), Attribution.abreger("a".repeat(28)))
        assertEquals("a".repeat(27) + "…", Attribution.abreger("a".repeat(40)))
    }
}

package fr.nortano.androidcleaner.journal

/** Décision de la machine TCP (sans I/O) : chaque événement renvoie les effets à appliquer. */
class MachineTcp(isn: Long, val mssLocal: Int, private val capaciteAttente: Int = 256 * 1024) {

    // ---- État ----
    var etat: Etat = Etat.ECOUTE
        private set

    // Émission VERS l'app (fournie par nous) : numéros de séquence.
    var sequenceLocale: Long = isn and 0xFFFF_FFFFL   // prochain SEQ à émettre
        private set
    // ACKé par l'app (avancé quand elle accuse nos octets) ; sert à borner la fenêtre.
    var acquittementDistant: Long = sequenceLocale
        private set

    // Réception DE l'app : numéro de séquence attendu.
    var acquittementLocal: Long = 0
        private set

    // Fenêtre que l'app nous annonce (limite ce que nous lui envoyons).
    var fenetreDistante: Int = 0
        private set

    // MSS annoncé par l'app (tailles max de nos segments vers elle).
    var mssDistant: Int = 536
        private set

    // Octets reçus de l'app, pas encore écrits vers le distant ; ils occupent la fenêtre locale.
    var enAttenteVersDistant = 0
        private set

    private var finDistanteRecue = false

    /** Enregistre (sans I/O) l'écriture de données vers le distant. */
    fun surEcritureDistante(longueur: Int) {
        // Clamped so that writing more than was counted never makes the pending count negative.
        enAttenteVersDistant = (enAttenteVersDistant - longueur).coerceAtLeast(0)
    }

    /** Place restante dans la fenêtre annoncée par l'app, moins les octets en vol vers elle. */
    fun placeDansFenetreDistante(): Int {
        // Unacknowledged bytes are counted modulo 2^32 so wraparound is handled. With a window of
        // 8000 and 3000 bytes in flight, 5000 bytes of room remain.
        val enVol = (sequenceLocale - acquittementDistant) and 0xFFFF_FFFFL
        return (fenetreDistante - enVol).toInt().coerceAtLeast(0)
    }

    /** Fenêtre réelle annoncée à l'app: capacité TCP moins les octets encore en attente distante. */
    val fenetreLocale: Int
        get() = (capaciteAttente - enAttenteVersDistant).coerceIn(0, 0xFFFF)

    /** Octets émis vers l'app mais non encore acquittés. */
    val enVol: Long get() = (sequenceLocale - acquittementDistant) and 0xFFFF_FFFFL

    // ---- API entrée ----
    fun surSyn(enTete: EnTeteTcp): List<Effet> {
        if (etat != Etat.ECOUTE) return emptyList()
        // The SYN consumes one sequence number.
        acquittementLocal = (enTete.sequence + 1) and 0xFFFF_FFFFL
        fenetreDistante = enTete.fenetre
        // A missing or zero MSS keeps the 536 default.
        enTete.mss?.let { if (it > 0) mssDistant = it }
        // Le SYN/ACK n'est émis qu'après la connexion distante réussie ;
        // en cas d'échec, l'app reçoit un RST.
        etat = Etat.CONNEXION_DISTANTE
        return listOf(Effet.ConnecterDistant)
    }

    fun surConnexionReussie(): List<Effet> {
        if (etat != Etat.CONNEXION_DISTANTE) return emptyList()
        etat = Etat.SYN_RECU
        val synAck = SegmentAEmettre(
            sequence = sequenceLocale, acquittement = acquittementLocal,
            drapeaux = DrapeauxTcp.SYN or DrapeauxTcp.ACK, fenetre = fenetreLocale, mss = mssLocal,
        )
        // The SYN/ACK was built before this increment, so it carries the ISN itself.
        sequenceLocale = (sequenceLocale + 1) and 0xFFFF_FFFFL // le SYN consomme 1
        return listOf(Effet.Emettre(synAck))
    }

    fun surConnexionEchouee(): List<Effet> {
        if (etat == Etat.FERME) return emptyList()
        etat = Etat.FERME
        return listOf(Effet.Emettre(reinitialisation()), Effet.Terminer)
    }

    fun surSegment(enTete: EnTeteTcp, octets: ByteArray, debut: Int, longueur: Int): List<Effet> {
        if (etat == Etat.FERME || etat == Etat.ECOUTE) return emptyList()
        // RST is checked before the connecting state, so the app can abort even while the remote
        // connection is pending.
        if (enTete.rst) {
            etat = Etat.FERME
            return listOf(Effet.Terminer)
        }
        if (etat == Etat.CONNEXION_DISTANTE) {
            // Segments ignorés tant que la connexion distante n'est pas établie.
            return emptyList()
        }
        val effets = mutableListOf<Effet>()

        // ACK de ce que nous avons envoyé : avance l'ACK distant et la fenêtre.
        if (enTete.ack) {
            acquittementDistant = enTete.acquittement
            fenetreDistante = enTete.fenetre
            if (etat == Etat.SYN_RECU) etat = Etat.ETABLI
            // Closing needs an ACK that covers our FIN, which is why sequenceLocale was already
            // advanced.
            if (etat == Etat.DERNIER_ACK && enTete.acquittement == sequenceLocale) {
                etat = Etat.FERME
                return listOf(Effet.Terminer)
            }
        }

        var octetsNouveaux = 0
        if (longueur > 0) {
            // Masking then toInt turns a segment that starts before the expected number into a
            // negative offset. With acquittementLocal 1000 and sequence 990, the masked value is
            // 0xFFFFFFF6, which becomes -10.
            val decalage = ((enTete.sequence - acquittementLocal) and 0xFFFF_FFFFL).toInt()
            when {
                enTete.sequence == acquittementLocal -> {
                    octetsNouveaux = longueur
                    effets += Effet.EcrireDistant(octets, debut, longueur)
                }
                // Segments that start ahead, or that hold only old bytes, add nothing, but they
                // are still acknowledged so the app learns the expected number.
                decalage < 0 && -decalage < longueur -> {
                    // Une retransmission peut chevaucher le segment précédent : ne pas réécrire
                    // ce préfixe vers le distant, mais conserver la fin réellement nouvelle.
                    val deja = -decalage
                    octetsNouveaux = longueur - deja
                    effets += Effet.EcrireDistant(octets, debut + deja, octetsNouveaux)
                }
            }
            acquittementLocal = (acquittementLocal + octetsNouveaux) and 0xFFFF_FFFFL
            enAttenteVersDistant += octetsNouveaux
        }

        // A bare ACK with no data and no FIN gets no reply, so two endpoints cannot bounce ACKs
        // back and forth.
        var doitAcquiter = longueur > 0
        // This holds only when every byte of the segment was accepted, so a FIN is consumed only
        // right after in-order data. For example, sequence 1000 with 10 bytes matches
        // acquittementLocal 1010.
        val finEnSequence = ((enTete.sequence + longueur) and 0xFFFF_FFFFL) == acquittementLocal
        if (enTete.fin && finEnSequence && (etat == Etat.ETABLI || etat == Etat.FIN_ENVOYE || etat == Etat.SYN_RECU)) {
            acquittementLocal = (acquittementLocal + 1) and 0xFFFF_FFFFL // le FIN consomme 1
            doitAcquiter = true
            effets += Effet.FermerEmissionDistante
            etat = if (etat == Etat.FIN_ENVOYE) Etat.DERNIER_ACK else Etat.FIN_RECU
        }

        if (doitAcquiter) effets += Effet.Emettre(acquittement())
        // After our own FIN, an app FIN that also acknowledges it leaves nothing to wait for.
        if (etat == Etat.DERNIER_ACK && enTete.ack && enTete.acquittement == sequenceLocale) {
            etat = Etat.FERME
            effets += Effet.Terminer
        }
        return effets
    }

    /** Données reçues du distant → à envoyer vers l'app par segments bornés. */
    fun surDonneesDistantes(octets: ByteArray, debut: Int, longueur: Int): List<Effet> {
        if (!peutEmettreVersNoyau) return emptyList()
        val effets = mutableListOf<Effet>()
        var decalage = debut
        // Bytes beyond the room in the app's window produce no segment in this call.
        var reste = minOf(longueur, placeDansFenetreDistante())
        while (reste > 0) {
            // Each segment uses the smaller of the two MSS values. With 1460 and 536, sending 1200
            // bytes gives segments of 536, 536 and 128.
            val tranche = minOf(reste, minOf(mssLocal, mssDistant))
            effets += Effet.Emettre(SegmentAEmettre(sequenceLocale, acquittementLocal, DrapeauxTcp.ACK or DrapeauxTcp.PSH,
                fenetreLocale, octets, decalage, tranche))
            sequenceLocale = (sequenceLocale + tranche) and 0xFFFF_FFFFL
            decalage += tranche
            reste -= tranche
        }
        return effets
    }

    fun surFinDistante(): List<Effet> {
        if (!peutEmettreVersNoyau) return emptyList()
        val fin = SegmentAEmettre(sequenceLocale, acquittementLocal, DrapeauxTcp.FIN or DrapeauxTcp.ACK, fenetreLocale)
        // Our FIN consumes one sequence number.
        sequenceLocale = (sequenceLocale + 1) and 0xFFFF_FFFFL
        etat = if (etat == Etat.FIN_RECU) Etat.DERNIER_ACK else Etat.FIN_ENVOYE
        return listOf(Effet.Emettre(fin))
    }

    fun surErreurDistante(): List<Effet> {
        if (etat == Etat.FERME) return emptyList()
        etat = Etat.FERME
        return listOf(Effet.Emettre(reinitialisation()), Effet.Terminer)
    }

    /** Abandonne la connexion : RST vers l'app puis terminaison. */
    fun abandonner(): List<Effet> = surErreurDistante()

    /** Droit d'envoyer des données au noyau : encore possible après son FIN, jusqu'à notre propre FIN. */
    val peutEmettreVersNoyau: Boolean get() = etat == Etat.ETABLI || etat == Etat.FIN_RECU

    private fun acquittement() = SegmentAEmettre(sequenceLocale, acquittementLocal, DrapeauxTcp.ACK, fenetreLocale)
    private fun reinitialisation() = SegmentAEmettre(sequenceLocale, acquittementLocal, DrapeauxTcp.RST or DrapeauxTcp.ACK, 0)

    enum class Etat { ECOUTE, CONNEXION_DISTANTE, SYN_RECU, ETABLI, FIN_RECU, FIN_ENVOYE, DERNIER_ACK, FERME }

    data class SegmentAEmettre(
        val sequence: Long, val acquittement: Long, val drapeaux: Int, val fenetre: Int,
        val donnees: ByteArray = ByteArray(0), val debut: Int = 0, val longueur: Int = 0,
        val mss: Int? = null,
    )

    sealed class Effet {
        data class Emettre(val paquet: SegmentAEmettre) : Effet()
        object ConnecterDistant : Effet()
        data class EcrireDistant(val donnees: ByteArray, val debut: Int, val longueur: Int) : Effet()
        object FermerEmissionDistante : Effet()
        object Terminer : Effet()
    }
}

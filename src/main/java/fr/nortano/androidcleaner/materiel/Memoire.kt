package fr.nortano.androidcleaner.materiel

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs

import java.io.File

/**
 * Lecture de la mémoire : la RAM via [ActivityManager], le stockage via
 * [StatFs], et la taille occupée par l'application via ses dossiers
 * privés ([Context.getFilesDir], [Context.getCacheDir]).
 */
object Memoire {

    /** Profondeur maximale de parcours des dossiers de l'appli. */
    private const val PROFONDEUR_MAXIMALE = 2

    /**
     * Rend l'état de la mémoire (RAM, stockage, stockage de l'appli).
     */
    fun lire(contexte: Context): InfoMemoire {
        val gestionnaire =
            contexte.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val informationsRam = ActivityManager.MemoryInfo()
        gestionnaire.getMemoryInfo(informationsRam)

        // This measures the internal data partition, not external storage.
        val statistiquesStockage = StatFs(Environment.getDataDirectory().path)

        return InfoMemoire(
            ramTotale = informationsRam.totalMem,
            ramDisponible = informationsRam.availMem,
            ramSousPression = informationsRam.lowMemory,
            seuilPression = informationsRam.threshold,
            stockageTotal = statistiquesStockage.totalBytes,
            stockageLibre = statistiquesStockage.availableBytes,
            stockageAppli = tailleStockageAppli(contexte)
        )
    }

    /**
     * Taille cumulée, en octets, des dossiers privés de l'appli
     * ([Context.getFilesDir] et [Context.getCacheDir]), parcourus jusqu'à
     * [PROFONDEUR_MAXIMALE] via [tailleLimitee]. Borne inférieure, pas une
     * mesure exacte. Renvoie 0 en cas d'erreur.
     */
    private fun tailleStockageAppli(contexte: Context): Long {
        return try {
            val fichiers = tailleLimitee(contexte.filesDir, profondeur = 0)
            val cache = tailleLimitee(contexte.cacheDir, profondeur = 0)
            additionBornee(fichiers, cache)
        } catch (exception: Exception) {
            0L
        }
    }

    /**
     * Taille d'un fichier, ou somme des tailles des enfants d'un dossier,
     * sans descendre au-delà de [PROFONDEUR_MAXIMALE]. Renvoie 0 si le
     * fichier n'existe pas ou en cas d'erreur.
     */
    private fun tailleLimitee(fichier: File, profondeur: Int): Long {
        try {
            if (!fichier.exists()) return 0L
            if (fichier.isFile) return fichier.length().coerceAtLeast(0L)
            // Files are counted before this depth check. At the maximum depth, only directories
            // are cut off. Files inside filesDir's subdirectories still count, while anything
            // deeper is ignored.
            if (profondeur >= PROFONDEUR_MAXIMALE) return 0L

            // listFiles returns null on an I/O error or when the path is not a directory, so that
            // branch counts as 0.
            val enfants = fichier.listFiles() ?: return 0L
            var total = 0L
            for (enfant in enfants) {
                total = additionBornee(total, tailleLimitee(enfant, profondeur + 1))
            }
            return total
        } catch (exception: Exception) {
            return 0L
        }
    }

    /**
     * Additionne deux longs en saturant à [Long.MAX_VALUE] plutôt que de
     * déborder en nombre négatif.
     */
    private fun additionBornee(premiere: Long, seconde: Long): Long {
        // Checks the headroom before adding so the sum can never wrap to a negative value. For
        // example, (MAX_VALUE - 10) + 20 gives MAX_VALUE. Both operands are non-negative here.
        return if (Long.MAX_VALUE - premiere >= seconde) {
            premiere + seconde
        } else {
            Long.MAX_VALUE
        }
    }

    /**
     * État de la mémoire au moment de la lecture. Les tailles sont en
     * octets. [ramUtiliseePourcent] et [stockageUtilisePourcent] renvoient
     * un entier de 0 à 100, calculé à la demande.
     */
    data class InfoMemoire(
        val ramTotale: Long,
        val ramDisponible: Long,
        val ramSousPression: Boolean,
        val seuilPression: Long,
        val stockageTotal: Long,
        val stockageLibre: Long,
        val stockageAppli: Long
    ) {
        val ramUtiliseePourcent: Int
            get() = pourcentageUtilise(ramTotale, ramDisponible)

        val stockageUtilisePourcent: Int
            get() = pourcentageUtilise(stockageTotal, stockageLibre)

        private fun pourcentageUtilise(total: Long, disponible: Long): Int {
            // A zero or negative total would otherwise cause a division by zero.
            if (total <= 0L) return 0
            // Converting to Double before subtracting and multiplying by 100 keeps large byte
            // counts from overflowing a Long. For example, a total of 8 000 000 000 with 2 000 000
            // 000 available gives 75.
            val utilise = total.toDouble() - disponible
            // The clamp covers an available value above the total or below zero.
            return ((utilise * 100) / total).toInt().coerceIn(0, 100)
        }
    }
}

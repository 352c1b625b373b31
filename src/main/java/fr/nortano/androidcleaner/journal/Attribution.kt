/*
 * Maps a connection, given by protocol and source and destination socket addresses, to a display
 * label for the app that owns it. The system call yields a uid. Well-known uids get fixed labels,
 * and others are resolved through the package manager to an app label or package name, then
 * shortened. Resolved labels are cached per uid, so later lookups for the same uid skip the
 * package manager.
 */
package fr.nortano.androidcleaner.journal

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import java.net.InetSocketAddress

/**
 * Attribution d'une connexion à une application, via l'API système
 * ([ConnectivityManager.getConnectionOwnerUid], Android 10+).
 */
class Attribution(private val contexte: Context) {

    private val gestionnaire =
        contexte.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Cache uid → libellé. */
    private val libelles = HashMap<Int, String>()

    /**
     * Never returns null. Below API 29, or when no owner is found, it returns a fixed fallback
     * text and caches nothing.
     */
    fun libelle(protocole: Int, source: InetSocketAddress, destination: InetSocketAddress): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "inconnue (Android < 10)"
        val uid = try {
            gestionnaire.getConnectionOwnerUid(protocole, source, destination)
        } catch (e: Exception) {
            Process.INVALID_UID
        }
        if (uid == Process.INVALID_UID) return "inconnue"
        // Only uids with a valid owner are cached, so connections with an unknown owner query the
        // system again on each call.
        return libelles.getOrPut(uid) { libelleUid(uid) }
    }

    private fun libelleUid(uid: Int): String = when (uid) {
        Process.ROOT_UID -> "root"
        Process.SYSTEM_UID -> "système"
        UID_RESOLVEUR_DNS -> "résolveur DNS (système)"
        else -> {
            val gestionnairePaquets = contexte.packageManager
            val paquets = gestionnairePaquets.getPackagesForUid(uid) ?: emptyArray()
            if (paquets.isEmpty()) "uid $uid"
            else {
                // The first package whose application label can be read and is not blank wins. If
                // none qualifies, the first package name is used as is.
                val nom = paquets.firstNotNullOfOrNull { paquet ->
                    runCatching {
                        gestionnairePaquets.getApplicationLabel(
                            gestionnairePaquets.getApplicationInfo(paquet, PackageManager.GET_META_DATA)
                        ).toString().takeIf { it.isNotBlank() }
                    }.getOrNull()
                } ?: paquets.first()
                abreger(nom)
            }
        }
    }

    companion object {
        private const val UID_RESOLVEUR_DNS = 1051

        /** Longueur maximale d'un libellé, au-delà il est coupé. */
        private const val LONGUEUR_MAX = 28

        /**
         * A 30-character label becomes its first 27 characters plus "…", 28 in total. Labels of 28
         * characters or fewer are returned unchanged.
         */
        fun abreger(libelle: String): String =
            if (libelle.length <= LONGUEUR_MAX) libelle else libelle.take(LONGUEUR_MAX - 1) + "…"
    }
}

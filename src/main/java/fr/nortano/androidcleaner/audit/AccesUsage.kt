package fr.nortano.androidcleaner.audit

import android.app.AppOpsManager
import android.content.Context

/**
 * Vérifie si l'accès aux **données d'utilisation** (onglet « Accès aux données d'utilisation ») a été
 * accordé à l'application — nécessaire à [CollecteurApplicationsActives].
 */
object AccesUsage {

    /** @return `true` si l'app peut lire les statistiques d'utilisation ; `false` si l'accès est à accorder. */
    fun accorde(contexte: Context): Boolean {
        val appOps = contexte.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // unsafeCheckOpNoThrow exists only from Q (API 29); older releases go through the
        // deprecated checkOpNoThrow, kept apart so the deprecation suppression stays narrow.
        val mode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                contexte.packageName,
            )
        } else {
            verifierAccesAncien(appOps, contexte)
        }
        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
        // return false, so the user must grant access explicitly.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    @Suppress("DEPRECATION")
    private fun verifierAccesAncien(appOps: AppOpsManager, contexte: Context): Int =
        appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            contexte.packageName,
        )
}

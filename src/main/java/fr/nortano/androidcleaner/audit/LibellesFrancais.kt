package fr.nortano.androidcleaner.audit

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Les phrases et chiffres en français commun du rapport, regroupés en un seul endroit.
 */
object LibellesFrancais {

    /** Nom lisible des boutiques et installateurs reconnus. */
    private val BOUTIQUES: Map<String, String> = mapOf(
        "com.android.vending" to "le Play Store",
        "com.google.android.feedback" to "le Play Store",
        "com.sec.android.app.samsungapps" to "le Galaxy Store de Samsung",
        "com.samsung.android.app.updatecenter" to "le centre de mise à jour Samsung",
        "com.amazon.venezia" to "l'Appstore d'Amazon",
        "org.fdroid.fdroid" to "F-Droid",
        "com.huawei.appmarket" to "l'AppGallery de Huawei",
        "com.xiaomi.market" to "la boutique Xiaomi",
        "com.android.packageinstaller" to "l'installateur du système, à partir d'un fichier APK",
        "com.google.android.packageinstaller" to "l'installateur du système, à partir d'un fichier APK",
        "com.miui.packageinstaller" to "l'installateur Xiaomi, à partir d'un fichier APK",
    )

    /** Phrase complète sur l'origine, pour le rapport. */
    fun origine(installateur: String?): String = when {
        // A null installer means Android recorded no origin, which is worded differently from an
        // unrecognised installer name.
        installateur == null ->
            "Installée sans passer par une boutique : Android n'a gardé aucune trace de son origine. " +
                "C'est le cas d'une application posée à la main (fichier APK) ou par un outil de développement."
        // Membership is tested on the map keys, so the lookup in the next line always finds a
        // name.
        installateur in BOUTIQUES ->
            "Installée depuis ${BOUTIQUES[installateur]}."
        else ->
            "Installée par « $installateur », qui n'est pas une boutique connue de cet outil."
    }

    /** Nom court de l'origine, pour une phrase qui s'intègre dans une autre. */
    fun nomBoutique(installateur: String?): String? =
        installateur?.let { BOUTIQUES[it] ?: "« $it »" }

    /** Volume lisible, décimale virgule à la française, en unités binaires jusqu'au Tio. */
    fun volume(octets: Long): String {
        val unites = listOf("o", "Kio", "Mio", "Gio", "Tio")
        var valeur = octets.toDouble()
        var rang = 0
        // Division stops at Tio, so larger volumes stay in Tio with a number above 1024.
        while (valeur >= 1024 && rang < unites.lastIndex) {
            valeur /= 1024
            rang++
        }
        // Below 1024 bytes, including zero and negative values, the exact integer is shown with no
        // decimal.
        if (rang == 0) return "$octets o"
        // Locale.FRANCE writes a decimal comma, which is why ",0" is the suffix removed: 1536
        // gives "1,5 Kio" and 2048 gives "2 Kio".
        val nombre = String.format(Locale.FRANCE, "%.1f", valeur).removeSuffix(",0")
        return "$nombre ${unites[rang]}"
    }

    /** Date et heure en français (« mer. 12 mars, 14 h »), pour le rapport. */
    fun heure(epochMs: Long): String =
        SimpleDateFormat("EEE d MMM, HH'\u00a0h'", Locale.FRANCE).format(Date(epochMs))

    /** Explication lisible du verdict. */
    fun explicationVerdict(verdict: Verdict, nombreConstats: Int): String = when (verdict) {
        Verdict.PROPRE ->
            "Aucun signe d'espionnage n'a été relevé parmi les contrôles effectués. " +
                "Cela ne prouve pas l'absence de tout logiciel espion : voir les limites en bas."
        // Only this verdict puts nombreConstats in its sentence.
        Verdict.A_VERIFIER ->
            "$nombreConstats point(s) méritent votre attention. Aucun n'est la preuve d'un " +
                "espionnage : ce sont des signaux à interpréter, souvent explicables."
        Verdict.SUSPECT ->
            "Un ou plusieurs indicateurs connus de logiciel espion ont été trouvés. " +
                "Avant de supprimer quoi que ce soit, lisez l'avertissement en bas de l'écran."
    }
}

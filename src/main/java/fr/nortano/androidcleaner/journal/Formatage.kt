/*
 * Formats timestamps and byte counts for display, fixing locales so separators don't follow device
 * settings.
 */
package fr.nortano.androidcleaner.journal

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Conversions d'affichage. */
object Formatage {
    private val format = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

    fun heure(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        format.format(Instant.ofEpochMilli(ms).atZone(zone))

    /**
     * ROOT commas become narrow no-break spaces: 1234567 gives "1 234 567 o".
     */
    fun octets(taille: Int): String = "%,d o".format(Locale.ROOT, taille).replace(",", "\u202F")

    /**
     * Binary steps; 1536 prints "1,5 Kio" with a French decimal comma.
     */
    fun volume(octets: Long): String = when {
        octets < 1024 -> "$octets o"
        octets < 1024 * 1024 -> "%.1f Kio".format(Locale.FRANCE, octets / 1024.0)
        octets < 1024 * 1024 * 1024 -> "%.1f Mio".format(Locale.FRANCE, octets / (1024.0 * 1024))
        else -> "%.2f Gio".format(Locale.FRANCE, octets / (1024.0 * 1024 * 1024))
    }
}

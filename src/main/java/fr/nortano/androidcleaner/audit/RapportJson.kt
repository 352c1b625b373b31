/*
 * Turns a Rapport into one compact JSON string by appending text straight into a StringBuilder,
 * without a JSON library. serialiser writes the keys in a fixed order and adds the commas between
 * fields itself. champ and champNullable each write exactly one key/value pair, and both pass keys
 * and text through echapper so that quotes, backslashes and control characters cannot break the
 * output.
 */
package fr.nortano.androidcleaner.audit

/**
 * Sérialiseur JSON minimal, écrit à la main.
 */
object RapportJson {

    fun serialiser(rapport: Rapport): String = buildString {
        append('{')
        // With brute = true the value is written bare, without quotes or escaping.
        champ("schema", rapport.schema.toString(), brute = true); append(',')
        champ("genere_le", rapport.genereLe); append(',')
        append("\"appareil\":{")
        champ("modele", rapport.appareil.modele); append(',')
        champ("android", rapport.appareil.android); append(',')
        champ("patch_securite", rapport.appareil.patchSecurite); append(',')
        champ("root", rapport.appareil.root.toString(), brute = true)
        append('}'); append(',')
        champ("verdict", rapport.verdict.libelleJson); append(',')
        append("\"constats\":[")
        // A comma goes before every element except the first, so an empty list yields [].
        rapport.constats.forEachIndexed { i, constat ->
            if (i > 0) append(',')
            append('{')
            champ("controle", constat.controle); append(',')
            champ("gravite", constat.gravite.libelleJson); append(',')
            // champNullable writes the literal null instead of dropping the key.
            champNullable("paquet", constat.paquet); append(',')
            champNullable("libelle", constat.libelle); append(',')
            champ("detail", constat.detail); append(',')
            champNullable("action", constat.action)
            append('}')
        }
        append(']')
        append('}')
    }

    private fun StringBuilder.champ(nom: String, valeur: String, brute: Boolean = false) {
        append('"').append(echapper(nom)).append("\":")
        if (brute) append(valeur) else append('"').append(echapper(valeur)).append('"')
    }

    private fun StringBuilder.champNullable(nom: String, valeur: String?) {
        append('"').append(echapper(nom)).append("\":")
        if (valeur == null) append("null") else append('"').append(echapper(valeur)).append('"')
    }

    private fun echapper(texte: String): String = buildString(texte.length) {
        for (c in texte) when (c) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            else -> if (c.code < 0x20) append("\\u").append(c.code.toString(16).padStart(4, '0')) else append(c)
        }
    }
}

package fr.nortano.androidcleaner

/** Texte affiché par une lecture, et s'il s'agit d'une valeur vivante. */
internal data class TexteLecture(val texte: String, val vivante: Boolean)

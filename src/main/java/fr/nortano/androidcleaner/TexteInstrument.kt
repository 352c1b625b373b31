package fr.nortano.androidcleaner

/** Texte affiché par un instrument, et s'il s'agit d'une valeur vivante. */
data class TexteInstrument(val texte: String, val vivante: Boolean)

package fr.nortano.androidcleaner

/** Un bloc de texte du guide : titre de section, paragraphe ou ligne en puce. */
sealed interface BlocGuide {
    /**
     * Sealed, so adding a block kind breaks every exhaustive when.
     */
    data class Titre(val texte: String) : BlocGuide
    data class Paragraphe(val texte: String) : BlocGuide
    data class Puce(val texte: String) : BlocGuide
}

package fr.nortano.androidcleaner

/** Les quatre onglets du panneau, avec leur titre. */
enum class Onglet(val titre: String) {
    /**
     * Declaration order sets each entry's ordinal and its position in entries.
     */
    AUDIT("Audit"),
    APPAREIL("Appareil"),
    JOURNAL("Journal"),
    GUIDE("Guide")
}

package fr.nortano.androidcleaner.journal

/**
 * Tampon circulaire de capacité fixe : une fois plein, chaque nouvel
 * élément remplace le plus ancien.
 */
class TamponCirculaire<T>(val capacite: Int) {

    init {
        require(capacite > 0) { "capacité nulle" }
    }

    private val elements = arrayOfNulls<Any>(capacite)
    private var debut = 0

    /** Nombre d’éléments actuellement conservés (au plus [capacite]). */
    var taille: Int = 0
        private set

    /** Nombre total d’éléments ajoutés depuis la création, évictions comprises. */
    var ajoutes: Long = 0
        private set

    /** Ajoute un élément, évincant le plus ancien si le tampon est plein. */
    fun ajouter(element: T) {
        // This is the slot after the newest element. When the buffer is full it equals debut, so
        // the oldest element is overwritten: with capacity 3, debut 1 and size 3, the index is 1.
        val index = (debut + taille) % capacite
        elements[index] = element
        // Advancing debut makes the overwritten slot the newest, keeping liste() oldest first.
        if (taille < capacite) taille++ else debut = (debut + 1) % capacite
        ajoutes++
    }

    /** Copie des éléments, du plus ancien au plus récent. */
    fun liste(): List<T> {
        val resultat = ArrayList<T>(taille)
        for (i in 0 until taille) {
            @Suppress("UNCHECKED_CAST")
            resultat += elements[(debut + i) % capacite] as T
        }
        return resultat
    }

    /** Vide le tampon et remet le compteur d’ajouts à zéro. */
    fun vider() {
        elements.fill(null)
        debut = 0
        taille = 0
        ajoutes = 0
    }
}

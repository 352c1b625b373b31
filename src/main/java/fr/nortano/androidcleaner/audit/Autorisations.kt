package fr.nortano.androidcleaner.audit

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo

/**
 * **Autorisations demandées** par une application, avec leur état (accordée ou non), leur libellé
 * système et leur sensibilité.
 *
 * Tout provient du [PackageManager] local, **sans aucun réseau**. On ne juge pas ; on liste et on
 * met en évidence.
 */
object Autorisations {

    /**
     * Lit les autorisations demandées par [paquet] et indique celles accordées, le libellé système et
     * si elles sont « sensibles » (niveau de protection dangereux).
     * @return `null` si l'application n'est pas installée.
     */
    fun lire(contexte: Context, paquet: String): DetailApplication? {
        val gestionnaire = contexte.packageManager
        val infos: PackageInfo = infosPaquet(gestionnaire, paquet) ?: return null
        // Both arrays can be null when the app requests no permission; the list then ends up
        // empty.
        val nomsDemandes = infos.requestedPermissions
        val drapeaux = infos.requestedPermissionsFlags

        // Flags are read by index alongside the names; a missing or shorter flag array makes the
        // permission count as not granted rather than failing.
        val autorisations = nomsDemandes?.mapIndexed { i, nom ->
            val accordee = drapeaux != null && i < drapeaux.size &&
                (drapeaux[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
            construire(gestionnaire, nom, accordee)
        }.orEmpty()

        // Falls back to the package name when there is no application info or label.
        val libelle = infos.applicationInfo?.loadLabel(gestionnaire)?.toString() ?: paquet
        // Sensibles accordées d'abord, puis sensibles refusées, puis le reste.
        val triees = autorisations.sortedWith(
            compareByDescending<Autorisation> { it.sensible && it.accordee }
                .thenByDescending { it.sensible }
                .thenBy { it.libelle.lowercase() },
        )
        // The subsets in DetailApplication filter this list, so they keep the same order:
        // sensitive and granted first, then sensitive and refused, then case-insensitive label
        // order.
        return DetailApplication(paquet = paquet, libelle = libelle, autorisations = triees)
    }

    /** Résout le libellé et le risque d'une autorisation via le système (FR si le système est en français). */
    @Suppress("DEPRECATION")
    private fun construire(gestionnaire: PackageManager, nom: String, accordee: Boolean): Autorisation {
        // A permission no installed package defines throws NameNotFoundException; it then keeps
        // its raw name, gets no description and is never sensitive.
        val info: PermissionInfo? = try {
            gestionnaire.getPermissionInfo(nom, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
        // A label equal to the raw name is treated as no label, which is what makes
        // Autorisation.technique true.
        val libelle = info?.loadLabel(gestionnaire)?.toString()?.takeIf { it != nom } ?: nom
        val description = info?.loadDescription(gestionnaire)?.toString()
        val sensible = info != null && estSensible(info)
        return Autorisation(nom = nom, libelle = libelle, description = description,
            accordee = accordee, sensible = sensible)
    }

    /**
     * Une autorisation est « sensible » si son niveau de protection de base est
     * `PROTECTION_DANGEROUS`.
     */
    @Suppress("DEPRECATION")
    private fun estSensible(info: PermissionInfo): Boolean =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // API 28+ : PROTECTION_DANGEROUS = 1 (propriétés de protection enrichies).
            info.protection == PermissionInfo.PROTECTION_DANGEROUS
        } else {
            estSensibleAncien(info)
        }

    /** API < 28 : niveau de protection base (fallback ; `protectionLevel` est déprécié depuis l'API 28). */
    @Suppress("DEPRECATION")
    private fun estSensibleAncien(info: PermissionInfo): Boolean =
        (info.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS

    /** Récupère les infos du paquet (avec permissions). No‑op/null si absent. */
    private fun infosPaquet(gestionnaire: PackageManager, paquet: String): PackageInfo? = try {
        // The PackageInfoFlags overload exists only from API 33; older releases use the deprecated
        // Int-flag overload.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            gestionnaire.getPackageInfo(paquet, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
        } else {
            infosPaquetAncien(gestionnaire, paquet)
        }
    } catch (_: PackageManager.NameNotFoundException) {
        // An uninstalled package ends here, which is what makes lire return null.
        null
    }

    @Suppress("DEPRECATION")
    private fun infosPaquetAncien(gestionnaire: PackageManager, paquet: String): PackageInfo =
        gestionnaire.getPackageInfo(paquet, PackageManager.GET_PERMISSIONS)

    /** Détail des autorisations d'une application. */
    data class DetailApplication(
        val paquet: String,
        val libelle: String,
        /** Ordonné : sensibles accordées, sensibles refusées, puis le reste (alphabétique). */
        val autorisations: List<Autorisation>,
    ) {
        /** Sous-ensembles pratiques pour l'affichage. */
        val sensiblesAccordees get() = autorisations.filter { it.sensible && it.accordee }
        // These properties have getters, so each access filters the list again.
        val sensiblesRefusees get() = autorisations.filter { it.sensible && !it.accordee }
        val lisibles get() = autorisations.filter { !it.technique }
        val nombreTechniques get() = autorisations.count { it.technique }
    }

    /** Une autorisation demandée, accordée ou non, avec sa traduction et son risque. */
    data class Autorisation(
        val nom: String,
        val libelle: String,
        val description: String?,
        val accordee: Boolean,
        val sensible: Boolean,
    ) {
        /** Autorisation « technique » : sans libellé lisible, le libellé est le nom brut. */
        val technique get() = libelle == nom
    }
}

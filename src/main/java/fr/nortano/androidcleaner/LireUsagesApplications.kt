/*
 * Returns application usages by passing the given context straight to lireUsages, with no
 * filtering.
 */
package fr.nortano.androidcleaner

import android.content.Context
import fr.nortano.androidcleaner.audit.collecteurs.UsageApplication
import fr.nortano.androidcleaner.audit.collecteurs.lireUsages

/**
 * Lit les usages des applications.
 */
internal fun lireUsagesApplications(context: Context): Map<String, UsageApplication> {
    return lireUsages(context)
}

/*
 * Runs an audit by handing the context to the given Auditeur and returning its Rapport unchanged.
 */
package fr.nortano.androidcleaner

import android.content.Context
import fr.nortano.androidcleaner.audit.Auditeur
import fr.nortano.androidcleaner.audit.Rapport

/**
 * Lance l'audit.
 */
internal fun lancerAudit(auditeur: Auditeur, context: Context): Rapport {
    return auditeur.auditer(context)
}

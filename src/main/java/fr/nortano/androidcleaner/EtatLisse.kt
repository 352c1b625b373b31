package fr.nortano.androidcleaner

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/**
 * État de la géométrie de la lisse, en state-VARS observables.
 */
class EtatLisse {
    /** Tangage, roulis et cap. */
    var tangage by mutableFloatStateOf(0f)
    /**
     * Each value is its own float state, so a write recomposes only readers of that value, without
     * boxing.
     */
    var roulis by mutableFloatStateOf(0f)
    var cap by mutableFloatStateOf(0f)

    /** Altitude et vario. */
    var altitude by mutableFloatStateOf(0f)
    var vario by mutableFloatStateOf(0f)
}

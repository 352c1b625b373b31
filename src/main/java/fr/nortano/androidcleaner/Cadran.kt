package fr.nortano.androidcleaner

import androidx.compose.ui.geometry.Offset

/** Géométrie d'un cadran : centre, rayon, échelle et largeur du trait. */
class Cadran(
    val centre: Offset,
    val rayon: Float,
    val echelle: Float,
    val largeur: Float,
)

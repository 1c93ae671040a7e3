/*
 * Stalker stores these as ordinals, so reordering entries changes their meaning.
 */
package com.veltetra.insapp.model

enum class ActionTypes {
    OTHER,
    FOLLOWED,
    LIKED,
    VIEWED,
}

package com.veltetra.insapp.ui.listener

import com.veltetra.insapp.model.Stalker

/**
 * Callback for a button tap on a row that shows one Stalker.
 */
interface StalkerListener {
    fun onClickButton(stalker: Stalker)
}

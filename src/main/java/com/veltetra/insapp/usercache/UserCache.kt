package com.veltetra.insapp.usercache

import com.veltetra.insapp.model.Stalker

/**
 * Stored as a JSON object with exactly these two field names.
 */
data class UserCache(val userId: String, val stalkers: List<Stalker>)

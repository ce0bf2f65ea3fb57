package com.soldalia.simplecollage.model

/** A saved arrangement. */
class Project(
    val id: String,
    val mode: Mode,
    val settings: Settings,
    val photos: List<Photo>,
    val updated: Long
)

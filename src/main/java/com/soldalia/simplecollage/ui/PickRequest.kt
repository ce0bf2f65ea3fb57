package com.soldalia.simplecollage.ui

/** Everything the picker needs to know, as plain Strings/booleans. */
data class PickRequest(
    val kind: PickKind,
    val multiple: Boolean = true,
    val folderMode: Boolean = false,
    val title: String,
)

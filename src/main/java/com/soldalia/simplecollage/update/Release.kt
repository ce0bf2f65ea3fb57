package com.soldalia.simplecollage.update

/** A published version, as described by the update metadata. */
data class Release(val versionCode: Int, val versionName: String, val apkUrl: String, val notes: String)

package com.soldalia.simplecollage.render

import android.net.Uri

/** What a save wrote: the files, their type, the folder shown to the user and photos left blank. */
class SaveResult(val uris: List<Uri>, val mime: String, val folder: String, val names: List<String>, val skipped: Int)

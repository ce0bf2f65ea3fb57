/*
 * The picker's reply: chosen file Uris, an optional folder and a system-picker flag.
 */
package com.soldalia.simplecollage.ui

import android.net.Uri
import java.io.File

class PickResult(val uris: List<Uri>, val folder: File?, val useSystemPicker: Boolean)

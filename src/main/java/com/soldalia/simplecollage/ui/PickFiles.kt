/*
 * Sends a PickRequest to FilePickerActivity as intent extras and turns the reply back into a
 * PickResult, with both directions using only the string keys below.
 */
package com.soldalia.simplecollage.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import java.io.File

/** Starts FilePickerActivity with the picker settings put into the intent as extras. */
class PickFiles : ActivityResultContract<PickRequest, PickResult?>() {
    override fun createIntent(context: Context, input: PickRequest): Intent =
        Intent(context, FilePickerActivity::class.java)
            .putExtra("kind", input.kind.name)
            .putExtra("multiple", input.multiple)
            .putExtra("folderMode", input.folderMode)
            .putExtra("title", input.title)

    override fun parseResult(resultCode: Int, intent: Intent?): PickResult? {
        // A cancelled pick or a missing intent gives null, not an empty result.
        if (resultCode != Activity.RESULT_OK || intent == null) return null
        // A missing paths list gives empty uris, and each path becomes a file Uri.
        val uris = intent.getStringArrayListExtra("paths").orEmpty().map { Uri.fromFile(File(it)) }
        return PickResult(
            uris,
            intent.getStringExtra("folder")?.let(::File),
            intent.getBooleanExtra("system", false))
    }
}

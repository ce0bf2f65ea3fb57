// Sets up the stand-ins in this folder for the host's parts that Robolectric lacks.
package com.soldalia.simplecollage.stubs

import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment

/** The one call that the start and every test make before anything else. */
object Stubs {
    /**
     * Makes [storage] the phone's storage, with all-files access on (Robolectric's app ops allow
     * it by default), registers the media store and installs the update server. The PDF renderer
     * and print service shadows come from robolectric.properties.
     */
    fun install(storage: File) {
        storage.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
        // Without an external dir Environment.isExternalStorageManager() throws.
        ShadowEnvironment.addExternalDir(storage.path)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        UpdateServer.install()
    }
}

package it.agap.emlviewer

import android.os.Environment
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.shadows.ShadowEnvironment

/**
 * Robolectric, the app's Android host here, as the start command and the tests run it. On Android
 * one class loader holds the app; Robolectric loads jakarta.mail in its sandbox but its providers
 * (com.sun.mail.*) outside it, so jakarta.mail's ServiceLoader refuses them. Here jakarta.* is
 * loaded outside the sandbox too, beside its providers.
 */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("jakarta.")
            .build()
}

/**
 * Lays out external storage as Android does, with the public folders (Download, ...) inside the
 * external storage directory; Robolectric keeps the two in different temporary folders, so
 * FileProvider's external-path would not cover Download/eml2pdf.
 */
fun alignExternalStorage() {
    ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
}

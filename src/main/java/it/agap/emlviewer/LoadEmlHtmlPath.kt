/*
 * Suspending wrapper that returns whatever EML2HTML yields for the given context and URI.
 */
package it.agap.emlviewer

import android.content.Context
import android.net.Uri

internal suspend fun loadEmlHtmlPath(context: Context, uri: Uri): String? =
    EML2HTML(context, uri)

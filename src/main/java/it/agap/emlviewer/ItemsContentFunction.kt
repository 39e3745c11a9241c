/*
 * Renders one row of a lazy list of log lines as small monospace text, using the theme's error
 * colour when the line mentions an error.
 */
package it.agap.emlviewer

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ItemsContentFunction(
    private val items: List<Any>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Items must be Strings; any other type throws ClassCastException here.
        val str = items[index] as String
        // Matching ignores case, so any line containing "error", such as "Errore scrittura", takes
        // the error colour.
        val isError = str.contains("errore", ignoreCase = true) ||
                str.contains("error", ignoreCase = true)
        Text(
            str,
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 1.dp),
            color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

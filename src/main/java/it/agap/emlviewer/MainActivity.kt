package it.agap.emlviewer

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import it.agap.emlviewer.ui.theme.EMLviewerTheme
import it.agap.emlviewer.viewmodel.UpdateViewModel
import it.agap.emlviewer.viewmodel.UpdateViewModelFactory

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before any WebView is created, so it comes ahead of super.onCreate and
        // setContent.
        WebView.enableSlowWholeDocumentDraw()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setCurrentHtmlContent(getInitialHtml(this))
        setContent {
            val systemDark = isSystemInDarkTheme()
            // Seeded once from the system theme; later systemDark changes don't reset it while
            // remembered.
            var isDark by remember { mutableStateOf(systemDark) }

            val ctx = LocalContext.current
            val scope = rememberCoroutineScope()

            // Gets the application context, which outlives this activity.
            val vm: UpdateViewModel = viewModel(
                    factory = UpdateViewModelFactory(ctx.applicationContext)
            )

            LaunchedEffect(intent) { handleIntent(intent, ctx, scope) }

            LaunchedEffect(Unit) { vm.checkForUpdate(silent = false, manual = false) }

            EMLviewerTheme(darkTheme = isDark, dynamicColor = false) {
                MainScreen(vm, isDark) { isDark = !isDark }
            }
        }
        addlog("Applicazione avviata")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, later reads of intent would keep returning the launch intent.
        setIntent(intent)
    }
}

package it.agap.emlviewer

import androidx.compose.material3.DrawerState

/**
 * Chiude il drawer in modo coroutine-scoped.
 *
 * @param drawerState Stato del drawer.
 */
suspend fun closeDrawerMainScreen8_1_4_1(drawerState: DrawerState) {
    // Suspends until the close animation completes, so needs a coroutine scope.
    drawerState.close()
}

package it.agap.emlviewer

import androidx.compose.material3.DrawerState

/**
 * Chiude il drawer in modo coroutine-scoped.
 *
 * @param drawerState Stato del drawer.
 */
suspend fun closeDrawerMainScreen8_1_2_1(drawerState: DrawerState) {
    // Suspends until the close animation ends; requires a coroutine scope to call.
    drawerState.close()
}

package it.agap.emlviewer

import androidx.compose.material3.DrawerState

/**
 * Chiude il drawer in modo coroutine-scoped.
 *
 * @param drawerState Stato del drawer.
 */
suspend fun closeDrawerMainScreen8_1_9_1(drawerState: DrawerState) {
    // Suspends until the close animation ends; call only inside a coroutine.
    drawerState.close()
}

package it.agap.emlviewer

import androidx.compose.material3.DrawerState

/**
 * Chiude il drawer in modo coroutine-scoped.
 *
 * @param drawerState Stato del drawer.
 */
suspend fun closeDrawerMainScreen8_1_8_1(drawerState: DrawerState) {
    // Suspends until the drawer is closed, so call from a coroutine.
    drawerState.close()
}

package it.agap.emlviewer

import androidx.compose.material3.DrawerState

/**
 * Apre il drawer in modo coroutine-scoped.
 *
 * @param drawerState Stato del drawer.
 */
suspend fun openDrawerMainScreen(drawerState: DrawerState) {
    // Suspends until the drawer finishes opening, so call from a coroutine.
    drawerState.open()
}

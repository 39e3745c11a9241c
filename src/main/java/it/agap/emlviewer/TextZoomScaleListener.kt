/*
 * Changes a WebView's text zoom percentage during a pinch by multiplying it by each step's scale
 * factor.
 */
package it.agap.emlviewer

import android.view.ScaleGestureDetector
import android.webkit.WebView

import kotlin.ranges.coerceIn

// ── Scale Gesture Listener per pinch-to-zoom sul testo ───────────────────
class TextZoomScaleListener(
    private val view: WebView,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val scale = detector.scaleFactor
        val currentZoom = view.settings.textZoom
        // Truncation and clamping apply at every step: 100 × 1.15 gives 114, and results stay
        // within 50–300.
        val newZoom = (currentZoom * scale).toInt().coerceIn(50, 300)
        view.settings.textZoom = newZoom
        return true
    }
}

/*
 * Builds the app's Material 3 color scheme from an optional remote config. Each color falls back
 * to a built-in value when it is missing or unparsable. The status bar is then tinted to match the
 * background.
 */
package com.zaldefen.delivery.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.zaldefen.delivery.network.ApkRemoteConfigDto

/**
 * Accepts what android.graphics.Color.parseColor accepts, such as "#RRGGBB" or "#AARRGGBB". Null,
 * blank or unparsable input returns the fallback, because any Throwable is caught.
 */
private fun parseHexColor(hex: String?, fallback: Color): Color {
    if (hex.isNullOrBlank()) return fallback
    return try {
        Color(android.graphics.Color.parseColor(hex.trim()))
    } catch (_: Throwable) {
        fallback
    }
}

@Composable
fun MoodDeliveryTheme(
    remoteConfig: ApkRemoteConfigDto? = null,
    content: @Composable () -> Unit
) {
    // The theme is dark unless themeMode is exactly "light", so a null config, a null mode or
    // "Light" all give dark.
    val darkTheme = remoteConfig?.themeMode != "light"
    val primary = parseHexColor(remoteConfig?.primaryColor, Color(0xFF0A84FF))
    val secondary = parseHexColor(remoteConfig?.secondaryColor, Color(0xFF64D2FF))

    // Only the background and surface defaults differ by mode. Tertiary reuses secondary and
    // surfaceVariant reuses surface.
    val colorScheme = if (darkTheme) {
        val bg = parseHexColor(remoteConfig?.backgroundColor, Color(0xFF0A0E1A))
        val surface = parseHexColor(remoteConfig?.surfaceColor, Color(0xFF1A2035))
        darkColorScheme(
            primary = primary,
            onPrimary = Color.White,
            secondary = secondary,
            onSecondary = Color.White,
            tertiary = secondary,
            onTertiary = Color.White,
            background = bg,
            onBackground = Color(0xFFF1F5F9),
            surface = surface,
            onSurface = Color(0xFFF1F5F9),
            surfaceVariant = surface
        )
    } else {
        val bg = parseHexColor(remoteConfig?.backgroundColor, Color(0xFFF4F7FB))
        val surface = parseHexColor(remoteConfig?.surfaceColor, Color(0xFFFFFFFF))
        lightColorScheme(
            primary = primary,
            onPrimary = Color.White,
            secondary = secondary,
            onSecondary = Color.White,
            tertiary = secondary,
            onTertiary = Color.White,
            background = bg,
            onBackground = Color(0xFF0F172A),
            surface = surface,
            onSurface = Color(0xFF0F172A),
            surfaceVariant = surface
        )
    }

    val view = LocalView.current
    // Skipped in editor previews, where there is no Activity window.
    if (!view.isInEditMode) {
        SideEffect {
            // The view's context must be an Activity here for the window cast to succeed.
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.background.toArgb()
            // Light mode asks for dark status-bar icons so they stay readable on the light
            // background.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}

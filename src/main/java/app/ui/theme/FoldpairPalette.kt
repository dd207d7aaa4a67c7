package app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The app's palette: the Material roles that AppTheme maps into its color schemes, plus the
 * app's own roles (accent, muted surfaces, dividers, badges, navigation).
 */
class FoldpairColors(
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val inversePrimary: Color,
    val secondary: Color,
    val tertiary: Color,
    val tertiaryContainer: Color,
    val background: Color,
    val onBackground: Color,
    val surface: Color,
    val surfaceLow: Color,
    val surfaceVariant: Color,
    val onSurfaceVariant: Color,
    val outline: Color,
    val outlineVariant: Color,
    val error: Color,
    val errorContainer: Color,
    val warning: Color,
    val warningContainer: Color,
    val highlight: Color,
    val muted: Color,
    val accent: Color,
    val onAccent: Color,
    val accentContainer: Color,
    val container: Color,
    val surfaceMuted: Color,
    val onSurfaceMuted: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val contentColor: Color,
    val divider: Color,
    val cardBorder: Color,
    val badgeBackground: Color,
    val badgeContent: Color,
    @get:JvmName("getNavigationContainer") val navigationContainer: Color,
    @get:JvmName("getAvatarContainer") val avatarContainer: Color,
) {
    companion object {
        /** The palette provided by the nearest AppTheme.Theme. */
        val current: FoldpairColors
            @Composable
            @ReadOnlyComposable
            get() = FoldpairPalette.LocalColors.current
    }
}

object FoldpairPalette {
    val Light = FoldpairColors(
        primary = Color(0xFF1B5E8C),
        onPrimary = Color(0xFFFFFFFF),
        primaryContainer = Color(0xFFD3E6F5),
        inversePrimary = Color(0xFF9CCBF0),
        secondary = Color(0xFF2E7D4F),
        tertiary = Color(0xFF6A4FA3),
        tertiaryContainer = Color(0xFFE9DFFA),
        background = Color(0xFFF7F9FB),
        onBackground = Color(0xFF171C21),
        surface = Color(0xFFFFFFFF),
        surfaceLow = Color(0xFFF1F4F7),
        surfaceVariant = Color(0xFFE6EBF0),
        onSurfaceVariant = Color(0xFF444C55),
        outline = Color(0xFFC3CBD3),
        outlineVariant = Color(0xFFD8DEE4),
        error = Color(0xFFB3261E),
        errorContainer = Color(0xFFF9DEDC),
        warning = Color(0xFF8A5300),
        warningContainer = Color(0xFFFFE8C7),
        highlight = Color(0xFFFFF4D1),
        muted = Color(0xFFEEF2F5),
        accent = Color(0xFF1B5E8C),
        onAccent = Color(0xFFFFFFFF),
        accentContainer = Color(0xFFD3E6F5),
        container = Color(0xFFFFFFFF),
        surfaceMuted = Color(0xFFEEF2F5),
        onSurfaceMuted = Color(0xFF444C55),
        textSecondary = Color(0xFF4A525B),
        textMuted = Color(0xFF5F6770),
        contentColor = Color(0xFF171C21),
        divider = Color(0xFFDCE2E8),
        cardBorder = Color(0xFFD8DEE4),
        badgeBackground = Color(0xFFB3261E),
        badgeContent = Color(0xFFFFFFFF),
        navigationContainer = Color(0xFFFFFFFF),
        avatarContainer = Color(0xFFD3E6F5),
    )

    val Dark = FoldpairColors(
        primary = Color(0xFF9CCBF0),
        onPrimary = Color(0xFF00325A),
        primaryContainer = Color(0xFF0F4A72),
        inversePrimary = Color(0xFF1B5E8C),
        secondary = Color(0xFF8FD4A8),
        tertiary = Color(0xFFCFBCF5),
        tertiaryContainer = Color(0xFF4B3580),
        background = Color(0xFF101418),
        onBackground = Color(0xFFE1E6EB),
        surface = Color(0xFF181D22),
        surfaceLow = Color(0xFF14191D),
        surfaceVariant = Color(0xFF262D34),
        onSurfaceVariant = Color(0xFFC1C8D0),
        outline = Color(0xFF3A434C),
        outlineVariant = Color(0xFF2F373F),
        error = Color(0xFFF2B8B5),
        errorContainer = Color(0xFF601410),
        warning = Color(0xFFFFC870),
        warningContainer = Color(0xFF4A3000),
        highlight = Color(0xFF3A3320),
        muted = Color(0xFF1E2429),
        accent = Color(0xFF9CCBF0),
        onAccent = Color(0xFF00325A),
        accentContainer = Color(0xFF0F4A72),
        container = Color(0xFF181D22),
        surfaceMuted = Color(0xFF1E2429),
        onSurfaceMuted = Color(0xFFC1C8D0),
        textSecondary = Color(0xFFB7BFC7),
        textMuted = Color(0xFF9AA3AC),
        contentColor = Color(0xFFE1E6EB),
        divider = Color(0xFF2F373F),
        cardBorder = Color(0xFF2F373F),
        badgeBackground = Color(0xFFF2B8B5),
        badgeContent = Color(0xFF601410),
        navigationContainer = Color(0xFF14191D),
        avatarContainer = Color(0xFF0F4A72),
    )

    /** Static: a new palette recomposes the whole themed content. */
    @JvmField
    val LocalColors: ProvidableCompositionLocal<FoldpairColors> = staticCompositionLocalOf { Light }
}

/** The palette local under the names its readers use. */
val LocalAppColors: ProvidableCompositionLocal<FoldpairColors> get() = FoldpairPalette.LocalColors

val LocalFoldpairPalette: ProvidableCompositionLocal<FoldpairColors> get() = FoldpairPalette.LocalColors

/** The colours AppTheme adds beside the Material scheme, taken from the palette by extendedColorsFor. */
class ThemeColors(
    val success: Color,
    val accentText: Color,
    val accentContainer: Color,
    val successContainer: Color,
    val highlight: Color,
    val inverseAccent: Color,
    val cardSurface: Color,
)

val LocalExtendedColors: ProvidableCompositionLocal<ThemeColors> get() = AppTheme.LocalExtendedColors

enum class ThemeMode { System, Light, Dark }

/** Colour tokens provided beside the palette; the app uses the one default set. */
class ColorTokens private constructor() {
    companion object {
        val Default = ColorTokens()

        val LocalColorTokens: ProvidableCompositionLocal<ColorTokens> = staticCompositionLocalOf { Default }
    }
}

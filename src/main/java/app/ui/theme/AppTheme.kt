/*
 * Builds the app's Material 3 theme values from the FoldpairPalette light and dark palettes: each
 * palette is mapped once onto a full ColorScheme and a ThemeColors set, alongside shared
 * typography and shapes. Theme picks dark or light from a mode or an explicit flag. It provides
 * the matching palette, extended colors and the default color tokens through composition locals,
 * then renders the content through ContactThemeContent inside them.
 */
package app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import app.ui.contacts.ContactThemeContent
import androidx.compose.ui.text.TextStyle

object AppTheme {
    /**
     * Both schemes are built once, on first access to AppTheme, not per composition.
     */
    val LightColorScheme: ColorScheme = buildColorScheme(FoldpairPalette.Light, darkTheme = false)

    val DarkColorScheme: ColorScheme = buildColorScheme(FoldpairPalette.Dark, darkTheme = true)

    /**
     * The palette has fewer colors than the scheme has roles, so several roles share one, e.g.
     * onPrimary also feeds onSecondary, onTertiary and onError, background feeds both background
     * and surface, and surface feeds five of the surface container, bright and dim roles.
     */
    fun buildColorScheme(p: FoldpairColors, darkTheme: Boolean): ColorScheme {
        // darkTheme only picks this base, so any role not overridden below keeps its stock light
        // or dark default; the palette decides every overridden role.
        val m3 = if (darkTheme) darkColorScheme() else lightColorScheme()
        return m3.copy(
            primary = p.primary,
            onPrimary = p.onPrimary,
            primaryContainer = p.primaryContainer,
            onPrimaryContainer = p.primary,
            inversePrimary = p.inversePrimary,
            secondary = p.secondary,
            onSecondary = p.onPrimary,
            secondaryContainer = p.primaryContainer,
            onSecondaryContainer = p.primary,
            tertiary = p.tertiary,
            onTertiary = p.onPrimary,
            tertiaryContainer = p.tertiaryContainer,
            onTertiaryContainer = p.onBackground,
            background = p.background,
            onBackground = p.onBackground,
            surface = p.background,
            onSurface = p.onBackground,
            surfaceVariant = p.surfaceVariant,
            onSurfaceVariant = p.onSurfaceVariant,
            surfaceTint = p.primary,
            inverseSurface = p.onBackground,
            inverseOnSurface = p.background,
            error = p.error,
            onError = p.onPrimary,
            errorContainer = p.errorContainer,
            onErrorContainer = p.error,
            outline = p.onSurfaceVariant,
            outlineVariant = p.outlineVariant,
            surfaceBright = p.surface,
            surfaceContainer = p.surfaceVariant,
            surfaceContainerHigh = p.surface,
            surfaceContainerHighest = p.surface,
            surfaceContainerLow = p.surfaceLow,
            surfaceContainerLowest = p.surface,
            surfaceDim = p.surface,
        )
    }

    /**
     * Only these eight styles are customized and the rest keep Material 3 defaults; titleLarge
     * reuses the headline metrics and bodyLarge equals bodyMedium, so changing one TypeScale value
     * moves several styles at once.
     */
    val AppTypography = Typography(
        displayLarge = TextStyle(
            fontSize = TypeScale.displaySize,
            fontWeight = TypeScale.displayWeight,
            letterSpacing = TypeScale.displayLetterSpacing,
            lineHeight = TypeScale.displayLineHeight,
        ),
        headlineLarge = TextStyle(
            fontSize = TypeScale.headlineSize,
            fontWeight = TypeScale.headlineWeight,
            letterSpacing = TypeScale.headlineLetterSpacing,
            lineHeight = TypeScale.headlineLineHeight,
        ),
        titleLarge = TextStyle(
            fontSize = TypeScale.headlineSize,
            fontWeight = TypeScale.headlineWeight,
            letterSpacing = TypeScale.headlineLetterSpacing,
            lineHeight = TypeScale.headlineLineHeight,
        ),
        bodyLarge = TextStyle(
            fontSize = TypeScale.bodySize,
            fontWeight = TypeScale.bodyWeight,
            letterSpacing = TypeScale.bodyLetterSpacing,
            lineHeight = TypeScale.bodyLineHeight,
        ),
        bodyMedium = TextStyle(
            fontSize = TypeScale.bodySize,
            fontWeight = TypeScale.bodyWeight,
            letterSpacing = TypeScale.bodyLetterSpacing,
            lineHeight = TypeScale.bodyLineHeight,
        ),
        bodySmall = TextStyle(
            fontSize = TypeScale.smallSize,
            fontWeight = TypeScale.smallWeight,
            letterSpacing = TypeScale.smallLetterSpacing,
            lineHeight = TypeScale.smallLineHeight,
        ),
        labelLarge = TextStyle(
            fontSize = TypeScale.labelSize,
            fontWeight = TypeScale.labelWeight,
            letterSpacing = TypeScale.labelLetterSpacing,
            lineHeight = TypeScale.labelLineHeight,
        ),
        // Small metrics with the label weight
        labelMedium = TextStyle(
            fontSize = TypeScale.smallSize,
            fontWeight = TypeScale.labelWeight,
            letterSpacing = TypeScale.smallLetterSpacing,
            lineHeight = TypeScale.smallLineHeight,
        ),
    )

    /**
     * extraLarge reuses the large radius, so both change together, while extraSmall keeps its
     * Material 3 default.
     */
    val AppShapes = Shapes(
        small = RoundedCornerShape(CornerRadii.small),
        medium = RoundedCornerShape(CornerRadii.medium),
        large = RoundedCornerShape(CornerRadii.large),
        extraLarge = RoundedCornerShape(CornerRadii.large),
    )

    val lightExtendedColors = extendedColorsFor(FoldpairPalette.Light)

    val darkExtendedColors = extendedColorsFor(FoldpairPalette.Dark)

    /**
     * Arguments are positional, so their order must match ThemeColors' constructor; a reorder on
     * either side swaps colors without any compile error.
     */
    fun extendedColorsFor(p: FoldpairColors): ThemeColors =
        ThemeColors(
            p.secondary,
            p.tertiary,
            p.tertiaryContainer,
            p.primaryContainer,
            p.highlight,
            p.inversePrimary,
            p.muted,
        )

    /**
     * Static local: a new provided value recomposes the whole provided subtree, and a read outside
     * Theme falls back to the light set.
     */
    val LocalExtendedColors: ProvidableCompositionLocal<ThemeColors> =
        staticCompositionLocalOf { lightExtendedColors }

    /**
     * An explicit darkTheme overrides mode entirely, e.g. mode Light with darkTheme true renders
     * dark; left out, System follows isSystemInDarkTheme.
     */
    @Composable
    fun Theme(
        mode: ThemeMode = ThemeMode.System,
        // Resolved from the mode unless the caller passes it explicitly
        darkTheme: Boolean = isSystemInDarkTheme().let { systemDark ->
            when (mode) {
                ThemeMode.System -> systemDark
                ThemeMode.Light -> false
                ThemeMode.Dark -> true
            }
        },
        content: @Composable () -> Unit,
    ) {
        // Palette and extended colors are chosen by the same flag, so the two locals always
        // describe the same light or dark variant.
        val palette = if (darkTheme) FoldpairPalette.Dark else FoldpairPalette.Light
        val extended = if (darkTheme) darkExtendedColors else lightExtendedColors
        CompositionLocalProvider(
            ColorTokens.LocalColorTokens provides ColorTokens.Default,
            FoldpairPalette.LocalColors provides palette,
            LocalExtendedColors provides extended,
        ) {
            // Content runs inside the provider, so every local set above is visible to it;
            // darkTheme is handed on to ContactThemeContent as well.
            rememberComposableLambda(-770975183, true, ContactThemeContent(darkTheme, content as Function2<*, *, *>))(currentComposer, 0)
        }
    }
}

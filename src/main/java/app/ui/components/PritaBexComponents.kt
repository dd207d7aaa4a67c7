/*
 * Shared Compose building blocks for the app's screens. The main piece is an adaptive scaffold
 * that shows a bottom bar or a navigation rail depending on the layout mode. Around it are cards,
 * headers, pill tabs, buttons, dividers, status chips and a security code display tuned for screen
 * readers. Colours come from FoldpairColors and LocalExtendedColors, and sizes come from the theme
 * token objects, so the pieces stay visually consistent. The scaffold chains the top bar, the
 * optional bottom bar or rail and a hinge-aware pane around the caller's content, and the preview
 * feeds it fixed sample destinations. The only state kept here is local: scroll positions and one
 * focus flag per tab.
 */
@file:JvmName("PritaBexComponents")

package app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.ui.adaptive.AdaptiveNavigationMode
import app.ui.adaptive.AdaptiveScaffoldState
import app.ui.theme.CornerRadii
import app.ui.theme.Dimensions
import app.ui.theme.Dimens
import app.ui.theme.TypeScale
import app.ui.theme.FoldpairColors
import app.ui.theme.ElevationTokens
import app.ui.theme.LocalExtendedColors

import kotlin.Triple

/**
 * Scrollable column for dialog bodies. When imeAware is true, the keyboard inset is applied as
 * padding outside the scroll, so the scrolling viewport shrinks above the keyboard and the lower
 * content can still be scrolled into view.
 */
@Composable
fun DialogScrollBody(
    imeAware: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Order matters: the padding is chained before verticalScroll, so it insets the viewport
    // rather than being added to the scrolled content.
    Column(
        modifier =
            Modifier
                .then(if (imeAware) Modifier.imePadding() else Modifier)
                .verticalScroll(rememberScrollState()),
        content = content,
    )
}

/**
 * Shows a security code visually through SecurityCodeFlow in groups of four characters, and gives
 * assistive technology the same grouping as a single description.
 */
@Composable
fun SecurityCodeText(
    code: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleMedium,
) {
    // Strips whitespace, hyphens and colons so that grouping depends only on the significant
    // characters. For example, "AB12-CD34 EF" becomes "AB12CD34EF".
    val spokenCode =
        buildString {
            code.forEach { character ->
                if (
                    !character.isWhitespace() &&
                    character != '-' &&
                    character != ':'
                ) {
                    append(character)
                }
            }
        }
    // Groups of four, with a shorter final group when the length is not a multiple of four.
    // Continuing the example, "AB12CD34EF" gives AB12, CD34 and EF. An empty code gives no groups.
    val segments = spokenCode.chunked(4)
    SelectionContainer(
        modifier =
            modifier.clearAndSetSemantics {
                // clearAndSetSemantics drops the children's own semantics, so a screen reader
                // hears only this joined form, "AB12 CD34 EF", instead of the raw text pieces. The
                // SelectionContainer still lets users select the visible text.
                contentDescription = segments.joinToString(" ")
            },
    ) {
        SecurityCodeFlow(
            codeParts = segments,
            textStyle = style,
        )
    }
}

/** Snackbar host whose snackbars keep to a readable width on wide windows. */
@Composable
fun CompactSnackbarHost(hostState: SnackbarHostState) {
    SnackbarHost(
        hostState = hostState,
        modifier = Modifier.widthIn(max = 600.dp),
    )
}

/**
 * Top-level screen frame. The top bar is always present, and the layout mode decides whether
 * navigation appears as a bottom bar, a side rail or neither. Rail and bottom bar take separate
 * destination lists, and by default both use destinations.
 */
@Composable
fun PritaBexAdaptiveScaffold(
    layout: AdaptiveScaffoldState,
    destinations: List<PritaBexNavigationDestination>,
    navigationDestinations: List<PritaBexNavigationDestination> = destinations,
    selectedRoute: String?,
    onDestinationSelected: (String) -> Unit,
    onOpenSettings: () -> Unit,
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    floatingAction: @Composable () -> Unit = {},
    topInsets: WindowInsets = WindowInsets.safeDrawing,
    bottomInsets: WindowInsets = WindowInsets.navigationBars,
    content: @Composable (androidx.compose.foundation.layout.PaddingValues) -> Unit,
) {
    // The Scaffold's content insets and the top bar both use topInsets, while bottomInsets is
    // passed only to the bottom bar.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = FoldpairColors.current.background,
        contentWindowInsets = topInsets,
        topBar = {
            PritaBexTopBar(
                onOpenSettings = onOpenSettings,
                windowInsets = topInsets,
            )
        },
        bottomBar = {
            if (layout.mode == AdaptiveNavigationMode.BottomBar) {
                // Shown only in BottomBar mode, and it uses navigationDestinations, so callers can
                // give the bar a different list from the rail.
                PritaBexBottomBar(
                    destinations = navigationDestinations,
                    selectedRoute = selectedRoute,
                    onDestinationSelected = onDestinationSelected,
                    windowInsets = topInsets,
                    contentWindowInsets = bottomInsets,
                )
            }
        },
        snackbarHost = { CompactSnackbarHost(hostState = snackbarHostState) },
        floatingActionButton = floatingAction,
    ) { innerPadding ->
        Row(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
        ) {
            // Shown only in NavigationRail mode. It sits first in the Row, so the pane after it
            // takes the remaining width through weight(1f).
            if (layout.mode == AdaptiveNavigationMode.NavigationRail) {
                PritaBexNavigationRail(
                    destinations = destinations,
                    selectedRoute = selectedRoute,
                    onDestinationSelected = onDestinationSelected,
                )
            }

            // innerPadding is already applied to the Row, so content gets zero padding; passing
            // innerPadding here again would apply it twice. The pane keeps the content off a
            // hinge, and AdaptiveBoxContent caps its width.
            PritaBexHingeAwarePane(
                modifier = Modifier.weight(1f),
                hingeLayout = layout.hingeLayout,
            ) {
                // AdaptiveBoxContent returns a composable lambda, and the trailing () invokes it
                // inside the pane.
                AdaptiveBoxContent(layout, content)()
            }
        }
    }
}

/**
 * Divider meant to appear under a header once content scrolls beneath it. It is always laid out
 * and only its colour switches to transparent, so toggling visible never changes its height or
 * shifts the content below.
 */
@Composable
fun PritaBexHeaderScrollEdgeDivider(
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    HorizontalDivider(
        modifier = modifier,
        color = if (visible) MaterialTheme.colorScheme.outlineVariant else Color.Transparent,
    )
}

/**
 * Prominent card: a theme-coloured surface with a one-pixel-density border and tonal elevation
 * from ElevationTokens. The content is laid out in a padded column.
 */
@Composable
fun PritaBexHeroCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val colors = FoldpairColors.current
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(CornerRadii.card),
        color = colors.surface,
        tonalElevation = ElevationTokens.heroCard,
        border = BorderStroke(1.dp, colors.cardBorder),
    ) {
        // Horizontal padding uses the item padding and vertical padding uses the section gap, so
        // callers place bare content without adding their own insets.
        Column(
            modifier =
                Modifier.padding(
                    horizontal = Dimensions.itemPadding,
                    vertical = Dimensions.sectionGap,
                ),
        ) {
            content()
        }
    }
}

/**
 * Fixed 40dp circular badge holding a 22dp icon. highlighted switches both the circle fill and the
 * icon tint between the accent pair and the muted pair.
 */
@Composable
fun PritaBexIconBadge(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
) {
    val colors = FoldpairColors.current
    Box(
        modifier =
            modifier
                .size(40.dp)
                .background(
                    color = if (highlighted) colors.accentContainer else colors.surfaceMuted,
                    shape = CircleShape,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The description is null because the badge is decorative, and any meaning has to come
        // from surrounding text.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (highlighted) colors.accent else colors.textSecondary,
        )
    }
}

/**
 * Navigation icon that adds a badge only when badgeCount is above zero. Zero or negative counts
 * fall through to the plain icon, so no empty badge is drawn.
 */
@Composable
fun PritaBexNavigationIcon(destination: PritaBexNavigationDestination) {
    if (destination.badgeCount > 0) {
        BadgedBox(
            badge = {
                NavigationBadgeContent(navItem = destination)
            },
            content = {
                Icon(
                    imageVector = destination.icon,
                    contentDescription = destination.contentDescription,
                )
            },
        )
    } else {
        Icon(
            imageVector = destination.icon,
            contentDescription = destination.contentDescription,
        )
    }
}

/**
 * Horizontally scrolling row of pill-shaped tabs, with selection controlled by the caller through
 * selectedIndex and onSelected. A selectedIndex outside the labels range leaves every tab
 * unselected.
 */
@Composable
fun PritaBexPillTabs(
    labels: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    tabTestTags: List<String?> = emptyList(),
) {
    val colors = FoldpairColors.current
    // isTraversalGroup keeps the tabs together as one group during accessibility traversal. The
    // horizontal scroll lets long label sets overflow narrow windows.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .semantics { isTraversalGroup = true },
        horizontalArrangement = Arrangement.spacedBy(Dimens.tabGap),
        verticalAlignment = Alignment.Top,
    ) {
        labels.forEachIndexed { index, title ->
            val isSelected = index == selectedIndex
            // The focus flag is remembered per position in the loop, so it follows the tab's index
            // rather than its label if the list changes.
            val isFocused = remember { mutableStateOf(false) }
            // getOrNull means a tag list shorter than labels, including the empty default, simply
            // leaves the remaining tabs untagged.
            val testTag = tabTestTags.getOrNull(index)
            Surface(
                modifier =
                    Modifier
                        .heightIn(min = Dimensions.minTouchHeight)
                        .then(
                            if (testTag != null) {
                                Modifier.testTag(testTag)
                            } else {
                                Modifier
                            },
                        ).onFocusChanged { isFocused.value = it.isFocused }
                        .selectable(
                            selected = isSelected,
                            onClick = { onSelected(index) },
                            role = Role.Tab,
                        ).semantics {
                            // Sets selected in the semantics as well, so screen readers announce
                            // which tab is current alongside the Tab role.
                            selected = isSelected
                        },
                shape = RoundedCornerShape(CornerRadii.pill),
                color = if (isSelected) colors.accent else colors.surfaceMuted,
                contentColor = if (isSelected) colors.onAccent else colors.onSurfaceMuted,
                tonalElevation = 0.dp,
                border =
                    BorderStroke(
                        width = 2.dp,
                        color =
                            when {
                                // The 2dp border is always present and is transparent when the tab
                                // is not focused, so gaining focus never changes the pill's size.
                                // A focused selected tab uses onAccent so the ring contrasts with
                                // its accent fill.
                                isFocused.value && isSelected -> colors.onAccent
                                isFocused.value -> colors.accent
                                else -> Color.Transparent
                            },
                    ),
            ) {
                Text(
                    text = title,
                    modifier =
                        Modifier.padding(
                            horizontal = Dimensions.itemPadding,
                            vertical = Dimensions.compactPadding,
                        ),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Filled button in the accent colours with a minimum touch height. An optional leading icon is
 * drawn at 18dp, followed by a compact gap.
 */
@Composable
fun PritaBexPrimaryAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    imageVector: ImageVector? = null,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = Dimensions.minTouchHeight),
        enabled = enabled,
        shape = RoundedCornerShape(CornerRadii.button),
        colors =
            androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = FoldpairColors.current.accent,
                contentColor = FoldpairColors.current.onAccent,
            ),
    ) {
        // The icon and its spacer are added only together, so a button without an icon has no
        // leading gap. The icon has no description because the text already labels the button.
        if (imageVector != null) {
            Icon(
                imageVector = imageVector,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )

            Spacer(modifier = Modifier.width(Dimens.compactGap))
        }
        Text(text = text)
    }
}

/**
 * Divider inset by rowInset on both sides. The padding is appended to the caller's modifier, so
 * any outer modifiers apply first.
 */
@Composable
fun PritaBexRowDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(
        modifier = modifier.padding(horizontal = Dimens.rowInset),
        color = FoldpairColors.current.divider,
    )
}

/**
 * Screen title block of eyebrow, title and subtitle, spaced by the compact gap. Eyebrow and
 * subtitle are skipped when null or blank, while the title is always drawn.
 */
@Composable
fun PritaBexScreenHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    eyebrow: String? = null,
) {
    val colors = FoldpairColors.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(Dimens.compactGap),
    ) {
        if (!eyebrow.isNullOrBlank()) {
            Text(
                text = eyebrow,
                style = MaterialTheme.typography.labelMedium,
                color = LocalExtendedColors.current.accentText,
            )
        }
        Text(
            text = title,
            style = MaterialTheme.typography.headlineLarge,
        )
        if (!subtitle.isNullOrBlank()) {
            // The subtitle starts from bodyMedium and overrides only its font size and line height
            // with the TypeScale values.
            Text(
                text = subtitle,
                style =
                    MaterialTheme.typography.bodyMedium.copy(
                        fontSize = TypeScale.subtitleFontSize,
                        lineHeight = TypeScale.subtitleLineHeight,
                    ),
                color = colors.textSecondary,
            )
        }
    }
}

/**
 * Sample scaffold for previews: four destinations that all share the Info icon, with "clipboard"
 * selected, no-op callbacks and empty content. The bottom bar gets the same list through the
 * navigationDestinations default.
 */
@Composable
fun PritaBexScreenPreview(layout: AdaptiveScaffoldState) {
    PritaBexAdaptiveScaffold(
        layout = layout,
        destinations =
            listOf(
                PritaBexNavigationDestination(
                    route = "clipboard",
                    label = "Clipboard",
                    icon = Icons.Default.Info,
                ),
                PritaBexNavigationDestination(
                    route = "files",
                    label = "Files",
                    icon = Icons.Default.Info,
                ),
                PritaBexNavigationDestination(
                    route = "remote",
                    label = "Remote",
                    icon = Icons.Default.Info,
                ),
                PritaBexNavigationDestination(
                    route = "devices",
                    label = "Devices",
                    icon = Icons.Default.Info,
                ),
            ),
        selectedRoute = "clipboard",
        onDestinationSelected = {},
        onOpenSettings = {},
        content = {},
    )
}

/**
 * Bordered, full-width card with no inner padding. Content runs in a Column scope, so each child
 * manages its own padding.
 */
@Composable
fun PritaBexSectionCard(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so the card fills whatever width that
    // modifier leaves it.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(CornerRadii.card),
        color = FoldpairColors.current.surface,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, FoldpairColors.current.cardBorder),
    ) {
        Column {
            content()
        }
    }
}

/**
 * Status chip that maps each DeviceItemAction to an icon, a foreground colour and a container
 * colour. The chip is 28dp tall at minimum, with 6dp between icon and text.
 */
@Composable
fun PritaBexStatus(
    text: String,
    kind: DeviceItemAction,
    modifier: Modifier = Modifier,
) {
    val extended = LocalExtendedColors.current
    val colors = FoldpairColors.current
    // This when has no else branch, so every DeviceItemAction value must be matched here.
    val (imageVector, foregroundColor, backgroundColor) =
        when (kind) {
            DeviceItemAction.Online ->
                Triple(
                    Icons.Default.CheckCircle,
                    extended.success,
                    extended.successContainer,
                )

            DeviceItemAction.Unavailable ->
                Triple(
                    Icons.Default.Info,
                    colors.textSecondary,
                    colors.surfaceMuted,
                )

            DeviceItemAction.Waiting ->
                Triple(
                    Icons.Default.Warning,
                    colors.warning,
                    colors.warningContainer,
                )

            DeviceItemAction.Error ->
                Triple(
                    Icons.Default.Error,
                    colors.error,
                    colors.errorContainer,
                )
        }
    // Background and shape come before padding, so the rounded fill covers the padded area. The
    // Row carries text as its description while the icon stays decorative.
    Row(
        modifier =
            modifier
                .heightIn(min = 28.dp)
                .background(
                    color = backgroundColor,
                    shape = RoundedCornerShape(14.dp),
                ).padding(horizontal = Dimens.chipPadding, vertical = Dimens.compactGap)
                .semantics {
                    contentDescription = text
                },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = foregroundColor,
        )
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            color = foregroundColor,
        )
    }
}

/**
 * App bar surface in the background colour without tonal elevation. PritaBexTopBarContent returns
 * a composable lambda that is invoked immediately inside the surface.
 */
@Composable
fun PritaBexTopBar(
    onOpenSettings: () -> Unit,
    windowInsets: WindowInsets,
) {
    val colors = FoldpairColors.current
    Surface(
        color = colors.background,
        tonalElevation = 0.dp,
    ) {
        PritaBexTopBarContent(
            windowInsets,
            onOpenSettings,
        )()
    }
}

/**
 * Section card with an optional title above its content. Without a title it is the plain
 * PritaBexSectionCard.
 */
@Composable
fun PritaBexCard(
    modifier: Modifier = Modifier,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The title is drawn inside the card's column ahead of the caller's content, padded by the
    // card padding and small spacing. A blank title is treated the same as a null one.
    PritaBexSectionCard(modifier = modifier) {
        if (!title.isNullOrBlank()) {
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = Dimens.cardPadding, vertical = Dimens.spacingSmall),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        content()
    }
}

/** Button for an action that removes or undoes something, drawn in the error colour. */
@Composable
fun PritaBexDestructiveAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Outlined button: the border and the text both take the error colour, while the container
    // keeps the outlined default.
    androidx.compose.material3.OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = Dimensions.minTouchHeight),
        enabled = enabled,
        shape = RoundedCornerShape(CornerRadii.button),
        border = BorderStroke(1.dp, FoldpairColors.current.error),
        colors =
            androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
                contentColor = FoldpairColors.current.error,
            ),
    ) {
        Text(text = text)
    }
}

package app.ui.adaptive

import androidx.compose.ui.unit.Dp

/** Window width class, split at WindowBreakpoints.Medium and WindowBreakpoints.Expanded. */
enum class WidthClass { Compact, Medium, Expanded }

enum class HingeOrientation { None, Vertical, Horizontal }

enum class HingeType { None, Separating, Occluding }

/** How the panes are split by a hinge: not at all, across a separating fold, or around an occluding hinge. */
enum class PaneDivider { None, Separating, Occluding }

enum class AdaptiveNavigationMode { BottomBar, NavigationRail }

enum class PaneLayout { Single, ListDetail }

/** Hinge bounds in dp, in window coordinates. */
class HingeBounds(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    companion object {
        operator fun invoke(left: Dp, top: Dp, right: Dp, bottom: Dp) = HingeBounds(left.value, top.value, right.value, bottom.value)
    }
}

/** The window's first separating or occluding hinge; the default stands for no hinge. */
class HingeState(
    val orientation: HingeOrientation = HingeOrientation.None,
    val type: HingeType = HingeType.None,
    val bounds: HingeBounds? = null,
)

/** What a hinge-aware pane needs to keep its content off the hinge. */
class AdaptiveLayoutConfig(
    val hingeOrientation: HingeOrientation = HingeOrientation.None,
    val paneDivider: PaneDivider = PaneDivider.None,
    val hingeBounds: HingeBounds? = null,
)

/** A pane's rectangle in dp. */
class PaneRect(val x: Float, val y: Float, val width: Float, val height: Float)

/** The layout resolved for the current window: navigation chrome, panes and hinge. */
class AdaptiveScaffoldState(
    val widthClass: WidthClass,
    val mode: AdaptiveNavigationMode,
    val paneLayout: PaneLayout,
    val hingeLayout: AdaptiveLayoutConfig,
    val contentMaxWidth: Float,
)

typealias AdaptiveLayout = AdaptiveScaffoldState

/**
 * Compact windows get a bottom bar, wider ones a navigation rail. A list-detail route is shown in
 * two panes on an expanded window or across a separating vertical fold; single-pane content is
 * capped in width on wide windows.
 */
fun resolveAdaptiveLayout(widthClass: WidthClass, hinge: HingeState, listDetailRoute: Boolean): AdaptiveScaffoldState {
    val mode = if (widthClass == WidthClass.Compact) AdaptiveNavigationMode.BottomBar else AdaptiveNavigationMode.NavigationRail
    val divider = when (hinge.type) {
        HingeType.None -> PaneDivider.None
        HingeType.Separating -> PaneDivider.Separating
        HingeType.Occluding -> PaneDivider.Occluding
    }
    val splitByFold = hinge.orientation == HingeOrientation.Vertical && divider != PaneDivider.None
    val paneLayout = if (listDetailRoute && (widthClass == WidthClass.Expanded || splitByFold)) {
        PaneLayout.ListDetail
    } else {
        PaneLayout.Single
    }
    val contentMaxWidth = if (paneLayout == PaneLayout.Single && widthClass != WidthClass.Compact) 840f else Float.POSITIVE_INFINITY
    return AdaptiveScaffoldState(
        widthClass = widthClass,
        mode = mode,
        paneLayout = paneLayout,
        hingeLayout = AdaptiveLayoutConfig(hinge.orientation, divider, hinge.bounds),
        contentMaxWidth = contentMaxWidth,
    )
}

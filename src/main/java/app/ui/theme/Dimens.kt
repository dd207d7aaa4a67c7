package app.ui.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Spacing and padding values shared by the screens. */
object Dimens {
    val spacingExtraSmall = 4.dp
    val compactGap = 4.dp
    val spacingSmall = 8.dp
    val tabGap = 8.dp
    val chipPadding = 10.dp
    val itemSpacing = 12.dp
    val spacing = 12.dp
    val listSpacing = 12.dp
    val m = 12.dp
    val rowInset = 16.dp
    val spacingMedium = 16.dp
    val paddingVertical = 12.dp
    val verticalPadding = 12.dp
    val paddingHorizontal = 16.dp
    val horizontalPadding = 16.dp
    val cardPadding = 16.dp
    val contentPadding = 16.dp
    val listPadding = 16.dp
    val screenPadding = 16.dp
    val screenHorizontal = 16.dp
    val screenHorizontalPadding = 16.dp
    val screenVertical = 16.dp
    val screenVerticalPadding = 16.dp
    val topPadding = 16.dp
    val heroPadding = 20.dp
    val sectionSpacing = 24.dp
    val spacingLarge = 24.dp
}

/** Sizes for touch targets, list items and avatars. */
object Dimensions {
    val compactPadding = 8.dp
    val itemPadding = 16.dp
    val sectionGap = 16.dp
    val minTouchHeight = 48.dp
    @get:JvmName("getAvatarSize") val avatarSize = 40.dp
}

object AppDimens {
    val screenHorizontalPadding = Dimens.screenHorizontalPadding
    val headerVerticalPadding = 12.dp
}

object CornerRadii {
    val small = 8.dp
    val badge = 8.dp
    val medium = 12.dp
    val button = 12.dp
    val card = 16.dp
    val large = 20.dp
    val pill = 50.dp
}

object ElevationTokens {
    val heroCard = 2.dp
}

/** Width thresholds of the medium and expanded window size classes. */
object WindowBreakpoints {
    val Medium = 600.dp
    val Expanded = 840.dp
}

/** Text metrics of the app's typography. */
object TypeScale {
    val displaySize = 34.sp
    val displayWeight = androidx.compose.ui.text.font.FontWeight.Bold
    val displayLetterSpacing = 0.sp
    val displayLineHeight = 40.sp
    val headlineSize = 24.sp
    val headlineWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
    val headlineLetterSpacing = 0.sp
    val headlineLineHeight = 30.sp
    val bodySize = 15.sp
    val bodyWeight = androidx.compose.ui.text.font.FontWeight.Normal
    val bodyLetterSpacing = 0.15.sp
    val bodyLineHeight = 22.sp
    val smallSize = 12.sp
    val smallWeight = androidx.compose.ui.text.font.FontWeight.Normal
    val smallLetterSpacing = 0.2.sp
    val smallLineHeight = 16.sp
    val labelSize = 14.sp
    val labelWeight = androidx.compose.ui.text.font.FontWeight.Medium
    val labelLetterSpacing = 0.1.sp
    val labelLineHeight = 20.sp
    val subtitleFontSize = 14.sp
    val subtitleLineHeight = 20.sp
}

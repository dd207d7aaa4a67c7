/*
 * Holds one Function1 whose caseIndex picks the conversion applied to its argument: byte-to-hex
 * formatting, a Context call, survey enum value mapping, or a keyed-element check. Every branch
 * casts the argument first, so a mismatched type throws ClassCastException; any index above 28 or
 * below 0 expects a CoroutineContext.Element and yields null unless it is also a KeyedElement.
 */
package app.clipboard3

import android.content.Context
import androidx.compose.foundation.text.contextmenu.ProcessTextApi23Impl
import com.posthog.surveys.SurveyAppearancePosition
import com.posthog.surveys.SurveyAppearanceWidgetType
import com.posthog.surveys.SurveyMatchType
import com.posthog.surveys.SurveyQuestionBranchingType
import com.posthog.surveys.SurveyQuestionType
import com.posthog.surveys.SurveyRatingDisplayType
import com.posthog.surveys.SurveySchedule
import com.posthog.surveys.SurveyTextContentType
import com.posthog.surveys.SurveyType
import coroutines.KeyedElement
import kotlin.coroutines.CoroutineContext

/** Shared function object; [caseIndex] selects which conversion is applied to the argument. */
class SwitchFunction(@JvmField val caseIndex: Int) : Function1<Any?, Any?> {
    override fun invoke(dependency: Any?): Any? = when (caseIndex) {
        0 -> {
            // Only checks that the argument is a Set, then returns Unit.
            dependency as Set<*>
            Unit
        }
        // Masking with 0xff maps a negative byte to 0..255, so -1 formats as ff; case 3 uses
        // uppercase digits.
        1 -> "%02x".format((dependency as Byte).toInt() and 0xff)
        2 -> "%02x".format((dependency as Byte).toInt() and 0xff)
        3 -> "%02X".format((dependency as Byte).toInt() and 0xff)
        // There is no mask here; java.util.Formatter still adds 256 to a negative Byte for %x, so
        // -1 gives ff.
        4 -> "%02x".format(dependency as Byte)
        5 -> ProcessTextApi23Impl.a(dependency as Context)
        // Even cases up to 18 read an enum's value; each following odd case parses a String back
        // through fromValue.
        6 -> (dependency as SurveyAppearancePosition).value
        7 -> SurveyAppearancePosition.fromValue(dependency as String)
        8 -> (dependency as SurveyAppearanceWidgetType).value
        9 -> SurveyAppearanceWidgetType.fromValue(dependency as String)
        10 -> (dependency as SurveyMatchType).value
        11 -> SurveyMatchType.fromValue(dependency as String)
        12 -> (dependency as SurveyQuestionType).value
        13 -> SurveyQuestionType.fromValue(dependency as String)
        14 -> (dependency as SurveyRatingDisplayType).value
        15 -> SurveyRatingDisplayType.fromValue(dependency as String)
        16 -> (dependency as SurveySchedule).value
        17 -> SurveySchedule.fromValue(dependency as String)
        18 -> (dependency as SurveyType).value
        19 -> SurveyType.fromValue(dependency as String)
        20 -> SurveyAppearancePosition.a(dependency as SurveyAppearancePosition)
        21 -> SurveyAppearanceWidgetType.a(dependency as SurveyAppearanceWidgetType)
        22 -> SurveyMatchType.a(dependency as SurveyMatchType)
        23 -> SurveyQuestionBranchingType.a(dependency as SurveyQuestionBranchingType)
        24 -> SurveyQuestionType.a(dependency as SurveyQuestionType)
        25 -> SurveyRatingDisplayType.a(dependency as SurveyRatingDisplayType)
        26 -> SurveySchedule.a(dependency as SurveySchedule)
        27 -> SurveyTextContentType.a(dependency as SurveyTextContentType)
        28 -> SurveyType.a(dependency as SurveyType)
        else -> (dependency as CoroutineContext.Element) as? KeyedElement
    }
}

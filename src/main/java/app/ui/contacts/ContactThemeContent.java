/*
 * Bundles two small composable blocks behind one Function2. The first is the supporting row under
 * a contact, which hands the contact and a row flag to contactPresenceSupportingRow. The second is
 * the theme wrapper, which picks a color scheme from the dark flag and recomposes the stored
 * content inside MaterialTheme with the app's shapes and typography. invoke switches on the
 * variant set by the constructor and skips the work when the composer reports no change.
 */
package app.ui.contacts;

import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.MaterialThemeKt;
import androidx.compose.material3.Typography;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.ui.theme.AppTheme;

import contacts.Contact;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Either the supporting row of a contact (variant 0) or the content wrapper
 * of the app theme (variant 1).
 */
public final class ContactThemeContent
        implements Function2 {

    /**
     * 0 for the contact row and 1 for the theme wrapper; any value other than 0 takes the theme
     * branch.
     */
    public final int variant;

    /** The contact, or the content slot to recompose with the resolved theme. */
    public final Object subject;

    /** The row flag, or whether the dark color scheme is used. */
    public final boolean flag;

    /**
     * @param darkTheme  effective dark flag
     * @param content    content slot to recompose with the resolved theme
     */
    public ContactThemeContent(boolean darkTheme, Function2 content) {
        this.variant = 1;
        this.flag = darkTheme;
        this.subject = content;
    }

    /**
     * Builds the contact row variant; subject must then be a Contact, because invoke casts it
     * without a check.
     */
    public ContactThemeContent(Contact contact, boolean rowFlag) {
        this.variant = 0;
        this.subject = contact;
        this.flag = rowFlag;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0: {
                Composer composer = (Composer) obj;
                int changed = ((Number) obj2).intValue();
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(806181103, changed, -1, "com.pritabex.app.ui.contacts.ContactRow.<anonymous> (ContactsScreen.kt:976)");
                    }
                    Contact contact = (Contact) this.subject;
                    // Passes 0 as the changed flags, so the row composable gets no change hints
                    // from this caller.
                    ContactsScreenKt.contactPresenceSupportingRow(contact, this.flag, composer, 0);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer) obj;
                int changed = ((Number) obj2).intValue();
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-770975183, changed, -1, "com.pritabex.app.ui.theme.PritaBexTheme.<anonymous> (Theme.kt:165)");
                    }
                    // The dark flag alone picks the scheme: true gives the dark scheme and false
                    // the light one, and no other value is consulted here.
                    ColorScheme scheme = this.flag ? AppTheme.INSTANCE.getDarkColorScheme() : AppTheme.INSTANCE.getLightColorScheme();
                    Typography typography = AppTheme.INSTANCE.getAppTypography();
                    // The content slot is composed inside the theme, so everything it emits sees
                    // the chosen scheme, shapes and typography.
                    MaterialThemeKt.MaterialTheme(scheme, AppTheme.INSTANCE.getAppShapes(), typography, (Function2) this.subject, composer, 432, 0);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }
}

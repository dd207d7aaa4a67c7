/*
 * Packs one captured object, an integer mask and a selector into a single two-argument function,
 * so one class can stand in for twelve different callbacks that receive a Composer and a boxed
 * Integer. invoke reads the selector b, casts d to the type its branch expects, and calls the
 * matching function with the Composer. Branches 0 to 3 pass the caller's Integer on and return
 * whatever the callee returns. The remaining branches drop that Integer, pass the stored mask c
 * with its lowest bit set through updateChangedFlags, and return Unit. All fields are final, so an
 * instance never changes after construction.
 */
package androidx.compose.animation.core;

import androidx.compose.foundation.lazy.layout.LazySaveableStateHolderKt;
import androidx.compose.foundation.text.CoreTextFieldKt;
import androidx.compose.foundation.text.TextLinkScope;
import androidx.compose.foundation.text.selection.TextFieldSelectionManager;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.startup.MainScreens;

import app.ui.components.AppComponents;
import app.ui.components.NavigationDestination;

import app.ui.contacts.ContactsScreenKt;
import app.ui.contacts.ContactsViewModel;

import app.ui.devices.DevicesViewModel;
import app.ui.devices.LazyItemsHelper;

import app.ui.files.FilesScreenKt;

import com.pritabex.app.data.db.OutboxItem;

import contacts.ContactInvitation;

import app.ui.adaptive.AdaptiveScaffoldState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class c_2 implements Function2 {

    /**
     * Selector fixed at construction; invoke maps 0 to 10 to specific calls and sends every other
     * value to the default branch.
     */
    public final int b;
    /**
     * The single captured value; each branch casts it to its own type, so a selector paired with
     * the wrong kind of value fails with ClassCastException at invoke time, not at construction.
     */
    public final Object d;
    /**
     * Integer mask stored at construction and reused on every call; branches 0 to 3 send it as is,
     * the others send c | 1.
     */
    public final int c;

    public c_2(Object owner, int changed, int classId) {
        this.b = classId;
        this.d = owner;
        this.c = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Any selector other than 0 to 10, negative ones included, lands in the default branch and
        // calls emailReminderBanner.
        switch (this.b) {
            case 0:
                // Branches 0 to 3 forward the caller's Integer unboxed next to c and return the
                // callee's own result instead of Unit.
                return InfiniteTransition.a((InfiniteTransition) this.d, this.c, (Composer) obj, ((Integer) obj2).intValue());
            case 1:
                return LazySaveableStateHolderKt.b((Function3) this.d, this.c, (Composer) obj, ((Integer) obj2).intValue());
            case 2:
                return CoreTextFieldKt.d((TextFieldSelectionManager) this.d, this.c, (Composer) obj, ((Integer) obj2).intValue());
            case 3:
                return TextLinkScope.l((TextLinkScope) this.d, this.c, (Composer) obj, ((Integer) obj2).intValue());
            case 4:
                // The incoming Integer is unboxed only for its cast and null check, then dropped;
                // with c = 6 the callee receives updateChangedFlags(7), and with c = 7 it also
                // receives updateChangedFlags(7), since the low bit is already set.
                AdaptiveScaffoldState adaptiveScaffoldState = (AdaptiveScaffoldState) this.d;
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                AppComponents.ScreenPreview(adaptiveScaffoldState, composer, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
            case 5:
                NavigationDestination navigationDestination = (NavigationDestination) this.d;
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).intValue();
                AppComponents.NavigationIcon(navigationDestination, composer2, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
            case 6:
                String str = (String) this.d;
                Composer composer3 = (Composer) obj;
                ((Integer) obj2).intValue();
                ContactsScreenKt.sectionTitle(str, composer3, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
            case 7:
                ContactInvitation contactInvitation = (ContactInvitation) this.d;
                Composer composer4 = (Composer) obj;
                ((Integer) obj2).intValue();
                ContactsScreenKt.invitationRow(contactInvitation, composer4, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
            case 8:
                // Branches 8 and 9 call getClass() instead of intValue(); both throw
                // NullPointerException for a null Integer and neither uses its value.
                ContactsViewModel contactsViewModel = (ContactsViewModel) this.d;
                Composer composer5 = (Composer) obj;
                ((Integer) obj2).getClass();
                ContactsScreenKt.contactsScreen(contactsViewModel, composer5, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
            case 9:
                DevicesViewModel devicesViewModel = (DevicesViewModel) this.d;
                Composer composer6 = (Composer) obj;
                ((Integer) obj2).getClass();
                LazyItemsHelper.DevicesScreen(devicesViewModel, composer6, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
            case 10:
                OutboxItem outboxItem = (OutboxItem) this.d;
                Composer composer7 = (Composer) obj;
                ((Integer) obj2).intValue();
                FilesScreenKt.OutboxDetailContent(outboxItem, composer7, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
            default:
                Function0 function0 = (Function0) this.d;
                Composer composer8 = (Composer) obj;
                ((Integer) obj2).intValue();
                MainScreens.emailReminderBanner(function0, composer8, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
        }
    }
}

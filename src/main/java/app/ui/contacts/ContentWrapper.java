/*
 * Holds every argument of contactDetailDialog so that the runtime can run that dialog again by
 * itself when its scope is invalidated. invoke repeats the same call with whatever Composer it
 * receives.
 */
package app.ui.contacts;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import contacts.Contact;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ContentWrapper implements Function2 {
   public final int changedFlags;
   public final Function2 content;
   public final boolean expanded;
   public final Function0 onEdit;
   public final Function1 onSelect;
   public final Function1 onVoid;
   public final Function1 onValueChange;
   public final Contact selectedContact;

   public ContentWrapper(Contact selectedContact, boolean expanded, Function0 onEdit, Function1 onVoid, Function2 content, Function1 onSelect, Function1 onValueChange, int changedFlags) {
      this.selectedContact = selectedContact;
      this.expanded = expanded;
      this.onEdit = onEdit;
      this.onVoid = onVoid;
      this.content = content;
      this.onSelect = onSelect;
      this.onValueChange = onValueChange;
      this.changedFlags = changedFlags;
   }

   @Override
   public final Object invoke(Object composerObject, Object changedObject) {
      // The arguments go out in constructor order, not field order: onEdit, onVoid, content,
      // onSelect, onValueChange. The runtime's changed value is not used; the stored changedFlags
      // with bit 1 set go through updateChangedFlags instead.
      ContactsScreenKt.contactDetailDialog(this.selectedContact, this.expanded, this.onEdit, this.onVoid, this.content, this.onSelect, this.onValueChange, (Composer)composerObject, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
      return Unit.INSTANCE;
   }
}

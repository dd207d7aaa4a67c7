/*
 * Stores the arguments of one of two row composables so that the Compose runtime can call it back
 * later with a new Composer and redraw that row. The constructor used sets the variant: a Contact
 * leads to contactDetailFacts and a BrowseEntry leads to SharedFolderBrowserUi.entryRow. invoke
 * casts the stored fields back to the types that constructor accepted and passes them on in the
 * same order.
 */
package app.ui.contacts;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import contacts.Contact;
import com.pritabex.app.data.model.BrowseEntry;
import com.pritabex.app.data.repository.RemoteFetchProgress;
import app.ui.sharedfolder.SharedFolderBrowserUi;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ComposableWrapper implements Function2 {
   /**
    * The fields use loose types so that both constructors can share them. The casts in invoke only
    * hold for the combination of types that the matching constructor stored.
    */
   public final Object first;
   public final Function onFirst;
   public final Function onSecond;
   public final Function onThird;
   public final int changed2;
   // Selects which composable this wrapper recomposes
   public final int variant;
   public final boolean selected2;
   public final Object second;

   /**
    * Variant 0: second is a Function1 and onFirst is a Function2, and both go to
    * contactDetailFacts in that order.
    */
   public ComposableWrapper(Contact first, boolean selected2, Function1 second, Function2 onFirst, Function1 onSecond, Function1 onThird, int changed2) {
      this.variant = 0;
      this.first = first;
      this.selected2 = selected2;
      this.second = second;
      this.onFirst = onFirst;
      this.onSecond = onSecond;
      this.onThird = onThird;
      this.changed2 = changed2;
   }

   /**
    * Variant 1: second holds the fetch progress and all three handlers are no-argument actions.
    */
   public ComposableWrapper(BrowseEntry first, boolean selected2, RemoteFetchProgress second, Function0 onFirst, Function0 onSecond, Function0 onThird, int changed2) {
      this.variant = 1;
      this.first = first;
      this.selected2 = selected2;
      this.second = second;
      this.onFirst = onFirst;
      this.onSecond = onSecond;
      this.onThird = onThird;
      this.changed2 = changed2;
   }

   @Override
   public final Object invoke(Object composerObject, Object changedObject) {
      switch(this.variant) {
         case 0: {
            Contact contact = (Contact)this.first;
            boolean selected = this.selected2;
            Function1 secondCallback = (Function1)this.second;
            Function2 firstContent = (Function2)this.onFirst;
            Function1 secondHandler = (Function1)this.onSecond;
            Function1 thirdHandler = (Function1)this.onThird;
            // The incoming changed argument is not used. Instead, the stored changed2 with its
            // lowest bit set goes through updateChangedFlags, which gives the flags a Compose
            // restart call passes to the composable it runs again.
            ContactsScreenKt.contactDetailFacts(contact, selected, secondCallback, firstContent, secondHandler, thirdHandler, (Composer)composerObject, RecomposeScopeImplKt.updateChangedFlags(this.changed2 | 1));
            return Unit.INSTANCE;
         }
         // Only the constructors set variant, and they set only 0 or 1, so this branch always
         // means variant 1.
         default: {
            BrowseEntry entry = (BrowseEntry)this.first;
            boolean selected = this.selected2;
            RemoteFetchProgress progress = (RemoteFetchProgress)this.second;
            Function0 firstAction = (Function0)this.onFirst;
            Function0 secondAction = (Function0)this.onSecond;
            Function0 thirdAction = (Function0)this.onThird;
            SharedFolderBrowserUi.entryRow(entry, selected, progress, firstAction, secondAction, thirdAction, (Composer)composerObject, RecomposeScopeImplKt.updateChangedFlags(this.changed2 | 1));
            return Unit.INSTANCE;
         }
      }
   }
}

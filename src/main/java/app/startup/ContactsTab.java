/*
 * Defines the contacts navigation entry: one shared instance with route "contacts", its label
 * string and the filled People icon.
 */
package app.startup;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.PeopleKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.foldpair.app.R;

public final class ContactsTab extends NavItem {

	public static final ContactsTab CONTACTS = new ContactsTab("contacts", R.string.nav_contacts, PeopleKt.getPeople(Icons.INSTANCE.getDefault()));

	@Override
	public final boolean equals(Object obj) {
		// Any two ContactsTab objects compare equal, so another instance made with the public
		// constructor still matches CONTACTS.
		if (this == obj) return true;
		if (!(obj instanceof ContactsTab)) return false;
		return true;
	}

	@Override
	public final int hashCode() {
		// A fixed value makes all equal instances hash alike, as equals requires.
		return 978623989;
	}

	@Override
	public final String toString() {
		return "Contacts";
	}

	public ContactsTab(String route, int labelRes, ImageVector icon) {
		super(route, labelRes, icon);
	}

}

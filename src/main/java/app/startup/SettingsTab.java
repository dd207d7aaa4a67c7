/*
 * Defines the settings navigation entry: one shared instance with route "settings", its label
 * string and the filled Settings icon.
 */
package app.startup;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.SettingsKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.foldpair.app.R;

public final class SettingsTab extends NavItem {

	public static final SettingsTab SETTINGS = new SettingsTab("settings", R.string.nav_settings, SettingsKt.getSettings(Icons.INSTANCE.getDefault()));

	@Override
	public final boolean equals(Object obj) {
		// Any SettingsTab equals any other, since only the class is checked and the fields are
		// never compared.
		if (this == obj) return true;
		if (!(obj instanceof SettingsTab)) return false;
		return true;
	}

	@Override
	public final int hashCode() {
		// A fixed value keeps hashing in line with the class-only equals, so sets and maps treat
		// all instances as one key.
		return -1314260539;
	}

	@Override
	public final String toString() {
		return "Settings";
	}

	public SettingsTab(String route, int labelRes, ImageVector icon) {
		super(route, labelRes, icon);
	}

}

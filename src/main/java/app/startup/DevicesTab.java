/*
 * Defines the devices navigation entry: one shared instance with route "devices", its label string
 * and the filled Devices icon.
 */
package app.startup;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.DevicesKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.foldpair.app.R;

public final class DevicesTab extends NavItem {

	public static final DevicesTab DEVICES = new DevicesTab("devices", R.string.nav_devices, DevicesKt.getDevices(Icons.INSTANCE.getDefault()));

	@Override
	public final boolean equals(Object obj) {
		// Equality depends only on the class, so every DevicesTab matches DEVICES whatever its
		// route, label or icon.
		if (this == obj) return true;
		if (!(obj instanceof DevicesTab)) return false;
		return true;
	}

	@Override
	public final int hashCode() {
		// A constant hash keeps hashing consistent with the class-only equals above.
		return -1576914181;
	}

	@Override
	public final String toString() {
		return "Devices";
	}

	public DevicesTab(String route, int labelRes, ImageVector icon) {
		super(route, labelRes, icon);
	}

}

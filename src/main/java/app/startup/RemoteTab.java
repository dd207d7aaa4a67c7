/*
 * Defines the remote navigation entry: one shared instance with route "remote", its label string
 * and the filled FolderOpen icon.
 */
package app.startup;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.FolderOpenKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.foldpair.app.R;

public final class RemoteTab extends NavItem {

	public static final RemoteTab REMOTE = new RemoteTab("remote", R.string.nav_remote, FolderOpenKt.getFolderOpen(Icons.INSTANCE.getDefault()));

	@Override
	public final boolean equals(Object obj) {
		// Every RemoteTab equals REMOTE, since only the class is compared, never the route, label
		// or icon.
		if (this == obj) return true;
		if (!(obj instanceof RemoteTab)) return false;
		return true;
	}

	@Override
	public final int hashCode() {
		// A constant hash matches the class-only equality, so equal instances always hash alike.
		return -620153240;
	}

	@Override
	public final String toString() {
		return "Remote";
	}

	public RemoteTab(String route, int labelRes, ImageVector icon) {
		super(route, labelRes, icon);
	}

}

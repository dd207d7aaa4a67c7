/*
 * Defines the files navigation entry: one shared instance with route "files", its label string and
 * the filled Folder icon.
 */
package app.startup;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.FolderKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.foldpair.app.R;

public final class FilesTab extends NavItem {

	public static final FilesTab FILES = new FilesTab("files", R.string.nav_files, FolderKt.getFolder(Icons.INSTANCE.getDefault()));

	@Override
	public final boolean equals(Object obj) {
		// All FilesTab instances are equal, whatever fields they were built with.
		if (this == obj) return true;
		if (!(obj instanceof FilesTab)) return false;
		return true;
	}

	@Override
	public final int hashCode() {
		// A constant hash keeps hashing consistent with equals, which ignores the fields.
		return -585158635;
	}

	@Override
	public final String toString() {
		return "Files";
	}

	public FilesTab(String route, int labelRes, ImageVector icon) {
		super(route, labelRes, icon);
	}

}

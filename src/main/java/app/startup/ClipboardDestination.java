/*
 * Single navigation destination for the clipboard screen, with route "clipboard", a string label
 * and the content-paste icon.
 */
package app.startup;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ContentPasteKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.foldpair.app.R;

public final class ClipboardDestination extends NavItem {

    public static final ClipboardDestination INSTANCE = new ClipboardDestination("clipboard", R.string.nav_clipboard,
            ContentPasteKt.getContentPaste(Icons.INSTANCE.getDefault()));

    @Override
    public final boolean equals(Object other) {
        // Equality is by type only, so any ClipboardDestination equals INSTANCE. hashCode returns
        // a constant to stay consistent with this.
        if (this == other) return true;
        return other instanceof ClipboardDestination;
    }

    @Override
    public final int hashCode() {
        return -916696012;
    }

    @Override
    public final String toString() {
        return "Clipboard";
    }

    public ClipboardDestination(String route, int labelRes, ImageVector icon) {
        super(route, labelRes, icon);
    }
}

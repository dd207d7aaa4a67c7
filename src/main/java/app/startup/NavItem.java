/*
 * Base for navigation entries: a route string, a string resource id for the label and an icon, all
 * fixed at construction.
 */
package app.startup;

import androidx.compose.ui.graphics.vector.ImageVector;

public abstract class NavItem {

	public final String route;
	public final int labelRes;
	public final ImageVector icon;

	public NavItem(final String route, final int labelRes, final ImageVector icon) {
		this.route = route;
		this.labelRes = labelRes;
		this.icon = icon;
	}
}

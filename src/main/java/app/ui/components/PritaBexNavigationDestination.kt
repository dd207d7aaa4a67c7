/*
 * One navigation entry; contentDescription defaults to label, and badgeCount defaults to zero.
 */
package app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class PritaBexNavigationDestination(
  val route: String,
  val label: String,
  val icon: ImageVector,
  val contentDescription: String = label,
  val badgeCount: Int = 0,
)

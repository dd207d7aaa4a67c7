/*
 * Navigation click handler that switches the nav host to one of two tabs, chosen by the index
 * fixed at construction.
 */
package app.startup;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import androidx.navigation.NavHostController;

public final class StringActionLambda implements Function0 {
  public final NavHostController navigator;

  public final int caseIndex;

  public StringActionLambda(NavHostController navigator, int caseIndex) {
    this.caseIndex = caseIndex;
    this.navigator = navigator;
  }

  @Override
  public final Object invoke() {
    // Index 0 opens the settings tab; any other value, such as 1 or -1, opens the devices tab.
    switch (caseIndex) {
      case 0: {
        MainScreens.navigateToTab(navigator, SettingsTab.SETTINGS.route);
        return Unit.INSTANCE;
      }
      default: {
        MainScreens.navigateToTab(navigator, DevicesTab.DEVICES.route);
        return Unit.INSTANCE;
      }
    }
  }
}

/*
 * Holds the ten view-model providers set by ViewModelComponentBuilderImpl.build() and exposes them
 * as a key-to-provider map. The assisted map is always empty.
 */
package app.startup;

import app.inject.MapProvider;

import java.util.Collections;
import java.util.Map;

public final class ViewModelComponentImpl extends HistoryItemKeyFn {
  public ComponentProvider contactClipboardViewModelProvider;

  public ComponentProvider contactsViewModelProvider;

  public ComponentProvider coverTrafficViewModelProvider;

  public ComponentProvider e2eeVerificationViewModelProvider;

  public ComponentProvider homeViewModelProvider;

  public ComponentProvider membersViewModelProvider;

  public ComponentProvider onboardingViewModelProvider;

  public ComponentProvider shareTargetViewModelProvider;

  public ComponentProvider spaceSettingsViewModelProvider;

  public ComponentProvider spacesViewModelProvider;

  @Override
  public final Map getHiltViewModelAssistedMap() {
    return Collections.EMPTY_MAP;
  }

  @Override
  public final Map getHiltViewModelMap() {
    // Builds a new map on every call, sized for ten entries. The keys are used as they stand, and
    // each one maps to a provider field assigned in build().
    androidx.room.w_2 builder = new androidx.room.w_2(10);
    Map entries = builder.a;
    entries.put("g7.p3", contactClipboardViewModelProvider);
    entries.put("i7.v1", contactsViewModelProvider);
    entries.put("j7.g0", coverTrafficViewModelProvider);
    entries.put("k7.l4", e2eeVerificationViewModelProvider);
    entries.put("l7.e0", homeViewModelProvider);
    entries.put("m7.r1", membersViewModelProvider);
    entries.put("n7.e0", onboardingViewModelProvider);
    entries.put("o7.s2", shareTargetViewModelProvider);
    entries.put("p7.c0", spaceSettingsViewModelProvider);
    entries.put("l7.a1", spacesViewModelProvider);
    // With ten entries the empty branch is not taken, and the read-only map is wrapped in a
    // MapProvider.
    Map map = entries.isEmpty() ? Collections.EMPTY_MAP : Collections.unmodifiableMap(entries);
    return new MapProvider(map);
  }
}

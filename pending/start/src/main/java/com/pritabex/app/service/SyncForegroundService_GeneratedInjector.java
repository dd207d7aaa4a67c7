package com.pritabex.app.service;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = SyncForegroundService.class
)
@GeneratedEntryPoint
@InstallIn(ServiceComponent.class)
public interface SyncForegroundService_GeneratedInjector {
  void injectSyncForegroundService(SyncForegroundService syncForegroundService);
}

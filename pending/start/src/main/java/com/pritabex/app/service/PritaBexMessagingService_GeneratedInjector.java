package com.pritabex.app.service;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = PritaBexMessagingService.class
)
@GeneratedEntryPoint
@InstallIn(ServiceComponent.class)
public interface PritaBexMessagingService_GeneratedInjector {
  void injectPritaBexMessagingService(PritaBexMessagingService pritaBexMessagingService);
}

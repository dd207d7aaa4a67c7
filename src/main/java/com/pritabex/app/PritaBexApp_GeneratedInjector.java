package com.pritabex.app;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = PritaBexApp.class
)
@GeneratedEntryPoint
@InstallIn(SingletonComponent.class)
public interface PritaBexApp_GeneratedInjector {
  void injectPritaBexApp(PritaBexApp pritaBexApp);
}

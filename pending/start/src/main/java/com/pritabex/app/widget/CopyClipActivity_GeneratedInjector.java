package com.pritabex.app.widget;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = CopyClipActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface CopyClipActivity_GeneratedInjector {
  void injectCopyClipActivity(CopyClipActivity copyClipActivity);
}

/*
 * Composable content that draws a device-type icon for one cached device. It shows a phone icon
 * when the platform is android in any letter case, and a computer icon otherwise. Tracing brackets
 * the drawing only while a trace is in progress.
 */
package app.clipboard2;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ComputerKt;
import androidx.compose.material.icons.filled.PhoneAndroidKt;
import app.ui.components.ComposeJvmNames;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.pritabex.app.data.db.CachedDevice;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public final class DeviceTypeIcon implements Function2 {
   public final CachedDevice device;

   public DeviceTypeIcon(CachedDevice device) {
      this.device = device;
   }

   @Override
   public final Object invoke(Object obj, Object obj2) {
      Composer composer = (Composer)obj;
      int changed = ((Number)obj2).intValue();
      // With changed = 2 and a skipping composer, the body is skipped. With changed = 0, or a
      // composer that is not skipping, the icon is chosen and drawn again.
      if ((changed & 3) == 2 && ((Composer)composer).getSkipping()) {
         ((Composer)composer).skipToGroupEnd();
      } else {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(320714792, changed, -1, "com.pritabex.app.service.ShareTargetPicker.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ShareReceiverActivity.kt:496)");
         }

         ImageVector icon;
         // The compare ignores case, so Android and ANDROID both match. A null platform does not
         // match and gets the computer icon.
         if (StringsKt.equals(this.device.getPlatform(), "android", true)) {
            icon = PhoneAndroidKt.getPhoneAndroid(Icons.INSTANCE.getDefault());
         } else {
            icon = ComputerKt.getComputer(Icons.INSTANCE.getDefault());
         }

         ComposeJvmNames.Icon_ww6aTOc(icon, (String)null, (Modifier)null, 0L, (Composer)composer, 48, 12);
         // Ends the trace section only when tracing is on, pairing with the start check above.
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      }

      return Unit.INSTANCE;
   }
}

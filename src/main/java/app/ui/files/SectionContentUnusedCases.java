// The settings case (variant 1 and any other but 0) of app.ui.files.SectionContent, which nothing in the app constructs (the built SettingsScreen holds its own device-name dialog); kept as it stands, out of the build.
package app.ui.files;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import app.ui.components.PritaBexComponents;
import app.ui.settings.DeviceNameDialogBody;
import app.ui.settings.SettingsViewModel;
import kotlin.Unit;

            // Settings screen dialog body.
            default: {
                // Any variant other than 0 lands here, not only 1.
                Composer composer = (Composer) a;
                $changed = ((Number) b).intValue();
                if ((($changed & 3) == 2 && composer.getSkipping())) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1186975176, $changed, -1,
                                "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1277)");
                    }
                    PritaBexComponents.DialogScrollBody(true,
                            ComposableLambdaKt.rememberComposableLambda(
                                    -557365283,
                                    true,
                                    new DeviceNameDialogBody((SettingsViewModel) sectionFirst, (String) sectionSecond, sectionState, (String) sectionThird),
                                    composer, 54),
                            composer,
                            54, 0);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }

/*
 * One Function0 that runs one of three deferred tasks, chosen by variant: handling a start command
 * on the sync service, writing count bytes from a byte array to an output stream, or building an
 * array of count elements. The general constructor takes the variant last, and the typed one fixes
 * variant 2. Any Throwable from a branch, checked ones included, is rethrown unchanged.
 */
package app.clipboard2;

import android.content.Intent;

import app.ui.clipboard.MappingFunction;

import com.pritabex.app.service.SyncForegroundService;

import java.io.OutputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ServiceTask implements Function0 {
    public final Object second;
    public final int variant;
    public final Object first;
    public final int count;

    /**
     * Always selects variant 2, the default branch of invoke.
     */
    public ServiceTask(int count, String first, k8.y_2 second) {
        this.variant = 2;
        this.count = count;
        this.first = first;
        this.second = second;
    }

    public ServiceTask(Object obj, Object obj2, int i, int i2) {
        this.variant = i2;
        this.first = obj;
        this.second = obj2;
        this.count = i;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.variant) {
                case 0:
                    return SyncForegroundService.handleStartCommand((Intent) this.first, (SyncForegroundService) this.second, this.count);
                case 1:
                    ((OutputStream) this.first).write((byte[]) this.second, 0, this.count);
                    return Unit.INSTANCE;
                default:
                    String applicationName = (String) this.first;
                    k8.e1_2 enumNameList = (k8.y_2) this.second;
                    // Element i is named applicationName, a dot, then entry i of the second
                    // object's e array, so that array needs at least count entries. A count of 0
                    // gives an empty array.
                    int count = this.count;
                    i8.f_2[] descriptorArr = new i8.f_2[count];
                    for (int i = 0; i < count; i++) {
                        descriptorArr[i] = t2.s_2.d(applicationName + "." + enumNameList.e[i], i8.j_2.f, new i8.f_2[0], new MappingFunction(12));
                    }
                    return descriptorArr;
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this outer throw never runs. An IOException from write
            // therefore reaches the caller unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

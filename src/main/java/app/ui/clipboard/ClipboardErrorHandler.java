/*
 * Handles one argument in three ways chosen by kind: kind 0 reads an element from a list, kind 1
 * asks the BiometricFragment found by tag to cancel authentication with code 3, and any other kind
 * resumes a continuation. The target's type must match the kind, since each branch casts it
 * without checking.
 */
package app.ui.clipboard;

import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.i0;

import biometric.BiometricFragmentRef;

import coroutines.CompletionContinuation;

import java.util.ArrayList;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ClipboardErrorHandler implements Function1 {
    public final Object target;
    public final int kind;

    public ClipboardErrorHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        if (kind != 0) {
            if (kind != 1) {
                Throwable cause = (Throwable) obj;
                CompletionContinuation continuation = (CompletionContinuation) target;
                Result.Companion companion = Result.Companion;
                Unit unit = Unit.INSTANCE;
                // The continuation is resumed with a successful Unit result, and the throwable
                // passed in is not forwarded.
                continuation.resumeWith(Result.constructor_impl(unit));
                return unit;
            } else {
                Throwable cause = (Throwable) obj;
                // A null fragment manager or a missing fragment under the BiometricFragment tag
                // only logs an error, and both paths still return Unit.
                FragmentManager fragmentManager = ((i0) target).c;
                if (fragmentManager == null) {
                    Log.e("BiometricPromptCompat", "Unable to start authentication. Client fragment manager was null.");
                } else {
                    BiometricFragmentRef biometricFragment = (BiometricFragmentRef) fragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment");
                    if (biometricFragment == null) {
                        Log.e("BiometricPromptCompat", "Unable to cancel authentication. BiometricFragment not found.");
                    } else {
                        biometricFragment.cancelAuthentication(3);
                    }
                }
                return Unit.INSTANCE;
            }
        } else {
            ((ArrayList) target).get(((Number) obj).intValue());
            return null;
        }
    }
}

/*
 * Supplies zero-argument callbacks for text input internals; the stored id picks which of five
 * helpers runs, and the single stored target is cast to the type that helper takes. Ids 0 to 3
 * match exactly, and every other id reaches the TextLayoutState helper.
 */
package androidx.compose.foundation.text.input.internal;

import kotlin.jvm.functions.Function0;

// Shared body for several lambdas; b selects which one runs.
public final class d_2 implements Function0 {
    /**
     * Must agree with b: id 2 needs an InputMethodManagerImpl, and id 4 or any unmatched id needs
     * a TextLayoutState.
     */
    public final Object c;
    public final int b;

    public d_2(Object target, int id) {
        this.b = id;
        this.c = target;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.b) {
            case 0:
                return AndroidTextInputSession_androidKt$platformSpecificTextInputSession$3.a((TransformedTextFieldState) this.c);
            case 1:
                return CursorAnchorInfoController$startOrStopMonitoring$1.a((CursorAnchorInfoController) this.c);
            case 2:
                return InputMethodManagerImpl.a((InputMethodManagerImpl) this.c);
            case 3:
                return LegacyTextInputMethodRequest.a((LegacyTextInputMethodRequest) this.c);
            default:
                return TextLayoutState.a((TextLayoutState) this.c);
        }
    }
}

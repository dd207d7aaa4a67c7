/*
 * Gives a TextFieldDecoratorModifierNode fourteen zero-argument callbacks through one class: each
 * instance holds the node and an id, and invoke forwards the node to the helper that id selects.
 * Ids 0 and 1 go to helpers in nested lambda classes for pointer input and starting an input
 * session. The remaining ids go to static methods on the node class itself.
 */
package androidx.compose.foundation.text.input.internal;

import kotlin.jvm.functions.Function0;

// Shared body for several lambdas; b selects which one runs.
public final class v_2 implements Function0 {
    /**
     * Declared with its real type, so invoke needs no cast, and only a wrong id can misroute a
     * call.
     */
    public final TextFieldDecoratorModifierNode c;
    public final int b;

    public v_2(TextFieldDecoratorModifierNode textFieldDecoratorModifierNode, int id) {
        this.b = id;
        this.c = textFieldDecoratorModifierNode;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.b) {
            case 0:
                return TextFieldDecoratorModifierNode$pointerInputNode$1$1$1$2.a(this.c);
            case 1:
                return TextFieldDecoratorModifierNode$startInputSession$1$1.a(this.c);
            case 2:
                return TextFieldDecoratorModifierNode.u(this.c);
            case 3:
                return TextFieldDecoratorModifierNode.A(this.c);
            case 4:
                return TextFieldDecoratorModifierNode.n(this.c);
            case 5:
                return TextFieldDecoratorModifierNode.a(this.c);
            case 6:
                return TextFieldDecoratorModifierNode.q(this.c);
            case 7:
                return TextFieldDecoratorModifierNode.x(this.c);
            case 8:
                return TextFieldDecoratorModifierNode.e(this.c);
            case 9:
                return TextFieldDecoratorModifierNode.c(this.c);
            case 10:
                return TextFieldDecoratorModifierNode.y(this.c);
            case 11:
                return TextFieldDecoratorModifierNode.m(this.c);
            case 12:
                return TextFieldDecoratorModifierNode.o(this.c);
            // Reached for id 13 and also for any negative or larger id, since the switch has no
            // bounds check.
            default:
                return TextFieldDecoratorModifierNode.g(this.c);
        }
    }
}

/*
 * Holds its own copy of the same JsonToken ordinal-to-case table, numbers 1 to 6, filled once when
 * the class loads.
 */
package app.clipboard;

import com.google.gson.stream.JsonToken;

public abstract class JsonTokenSwitchMapAlt {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Any token not listed, such as END_OBJECT or END_DOCUMENT, is left at 0.
        int[] mapping = new int[JsonToken.values().length];
        try {
            mapping[JsonToken.BEGIN_OBJECT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[JsonToken.BEGIN_ARRAY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[JsonToken.STRING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[JsonToken.NUMBER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[JsonToken.BOOLEAN.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[JsonToken.NULL.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = mapping;
    }
}

/*
 * Maps each SecureShareImportKind ordinal to a fixed case number for switch statements: Text to 1,
 * Image to 2, File to 3. Unmapped ordinals stay 0.
 */
package app.clipboard2;

import com.pritabex.app.data.repository.SecureShareImportKind;

public abstract class ImportKindSwitchMap2 {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Sized from values() when the class loads, so every ordinal present at runtime has a
        // slot.
        int[] mapping = new int[SecureShareImportKind.values().length];
        // A constant missing at runtime is left unmapped.
        try {
            mapping[SecureShareImportKind.Text.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[SecureShareImportKind.Image.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[SecureShareImportKind.File.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = mapping;
    }
}

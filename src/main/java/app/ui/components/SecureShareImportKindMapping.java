/*
 * Builds a lookup from SecureShareImportKind ordinals to switch case numbers: Text 1, Image 2,
 * File 3.
 */
package app.ui.components;

import com.pritabex.app.data.repository.SecureShareImportKind;

public abstract class SecureShareImportKindMapping {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[SecureShareImportKind.values().length];
        // A constant missing at run time throws NoSuchFieldError, which is caught, so its slot and
        // any unmapped ordinal stay 0.
        try {
            mapping[SecureShareImportKind.Text.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[SecureShareImportKind.Image.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[SecureShareImportKind.File.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        $EnumSwitchMapping$0 = mapping;
    }
}

/*
 * Function1 that turns its argument into an int, reads that index from the captured list, and
 * returns null. The kind value picks a switch branch, but cases 0 through 13 and the default all
 * run identical code. Every kind therefore behaves the same.
 */
package app.clipboard2;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ListItemGetter implements Function1 {
   public final int kind;
   public final List items;

   public ListItemGetter(List items, int kind) {
      this.kind = kind;
      this.items = items;
   }

   @Override
   public final Object invoke(Object value) {
      switch(this.kind) {
         case 0: {
            // A null argument throws NullPointerException on unboxing, and an argument that is not
            // a Number throws ClassCastException. Fractions truncate, so 2.9 reads index 2.
            int index = ((Number)value).intValue();
            // An index outside 0 up to size minus one throws IndexOutOfBoundsException, so with
            // three items, index 3 fails. The element read here is not returned.
            this.items.get(index);
            break;
         }
         case 1: {
            int index = ((Number)value).intValue();
            this.items.get(index);
            break;
         }
         case 2: {
            int index = ((Number)value).intValue();
            this.items.get(index);
            break;
         }
         case 3: {
            int index = ((Number)value).intValue();
            this.items.get(index);
            break;
         }
         case 4: {
            int index = ((Number)value).intValue();
            this.items.get(index);
            break;
         }
         case 5: {
            int index = ((Number)value).intValue();
            this.items.get(index);
            break;
         }
         case 6: {
            int index = ((Number)value).intValue();
            this.items.get(index);
            break;
         }
         case 7: {
            int index = ((Number)value).intValue();
            this.items.get(index);
            break;
         }
         case 8: {
            int index = ((Number)value).intValue();
            this.items.get(index);
            break;
         }
         case 9: {
            int index = ((Number)value).intValue();
            this.items.get(index);
            break;
         }
         case 10: {
            int index = ((Number)value).intValue();
            this.items.get(index);
            break;
         }
         case 11: {
            int index = ((Number)value).intValue();
            this.items.get(index);
            break;
         }
         case 12: {
            int index = ((Number)value).intValue();
            this.items.get(index);
            break;
         }
         case 13: {
            int index = ((Number)value).intValue();
            this.items.get(index);
            break;
         }
         default: {
            int index = ((Number)value).intValue();
            this.items.get(index);
            break;
         }
      }

      // Every index that passes the lookup yields null.
      return null;
   }
}

/*
 * Escapes one code point at a time into a caller-supplied StringBuilder, so it suits
 * String.codePoints().forEach. The five HTML-special ASCII characters become entities, chosen
 * ranges become numeric references, and everything else is copied as-is.
 */
package app.clipboard;

import java.util.function.IntConsumer;

public final class HtmlEscaper implements IntConsumer {
    /**
     * The caller keeps this builder and reads the escaped text from it after feeding all code
     * points.
     */
    public final StringBuilder $out;

    public HtmlEscaper(StringBuilder sb) {
        this.$out = sb;
    }

    @Override
    public final void accept(int i) {
        StringBuilder sb = this.$out;
        // 38, 34, 60, 62 and 39 are the ASCII codes of ampersand, double quote, less-than,
        // greater-than and apostrophe.
        if (i == 38) {
            sb.append("&amp;");
        } else if (i == 34) {
            sb.append("&quot;");
        } else if (i == 60) {
            sb.append("&lt;");
        } else if (i == 62) {
            sb.append("&gt;");
        } else if (i == 39) {
            sb.append("&#39;");
        } else {
            // Latin-1 supplement and supplementary code points are written as numeric references.
            if (!(160 <= i && i < 256)) {
                if (!(65536 <= i && i < 1114112)) {
                    // Plain ASCII, control characters below 160 and BMP characters from 256 upward
                    // are appended unchanged.
                    sb.appendCodePoint(i);
                    return;
                }
            }
            // For example, 233 becomes &#233; and 128512 becomes &#128512;.
            sb.append("&#").append(i).append(';');
        }
    }
}

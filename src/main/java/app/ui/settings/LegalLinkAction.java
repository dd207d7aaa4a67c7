/*
 * Opens the privacy, terms or refunds page through the supplied UriHandler, picking the page from
 * caseIndex. Each call opens exactly one page and returns Unit.
 */
package app.ui.settings;

import androidx.compose.ui.platform.UriHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Opens one of the legal pages, selected by caseIndex.
 */
public final class LegalLinkAction implements Function0 {
    public final int caseIndex;
    public final UriHandler uriHandler;

    public LegalLinkAction(UriHandler uriHandler, int caseIndex) {
        this.caseIndex = caseIndex;
        this.uriHandler = uriHandler;
    }

    @Override
    public final Object invoke() {
        switch (caseIndex) {
            case 0: {
                this.uriHandler.openUri("https://app.example/legal/privacy");
                return Unit.INSTANCE;
            }
            case 1: {
                this.uriHandler.openUri("https://app.example/legal/terms");
                return Unit.INSTANCE;
            }
            // Any caseIndex other than 0 or 1, such as 2 or -1, opens the refunds page.
            default: {
                this.uriHandler.openUri("https://app.example/legal/refunds");
                return Unit.INSTANCE;
            }
        }
    }
}

/*
 * Deferred save of a finished share link into the repository's protected link store. It builds a
 * CompletedLink from the created link's response id and URL, the measured content size, and the
 * file name and MIME type captured at construction. Every kind runs the same steps, so the kind
 * value does not change behavior.
 */
package com.pritabex.app.data.repository;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ManifestEventTask implements Function0 {
    public final int kind;
    public final ShareLinkRepository owner;
    public final CreatedShareLink item;
    public final MeasuredContent info;
    public final java.lang.String fileName;
    public final java.lang.String mimeType;

    public ManifestEventTask(ShareLinkRepository shareLinkRepository, java.lang.String fileName, CreatedShareLink createdShareLink, java.lang.String mimeType, MeasuredContent measuredContent, int kind) {
        this.kind = kind;
        this.owner = shareLinkRepository;
        this.fileName = fileName;
        this.item = createdShareLink;
        this.mimeType = mimeType;
        this.info = measuredContent;
    }

    public final java.lang.Object invoke() {
        switch (this.kind) {
            case 0:
                ProtectedShareLinkStore protectedShareLinkStore = this.owner.e2eKeyStore;
                CreatedShareLink createdShareLink = this.item;
                // The id comes from the server response held by the created link, while the URL is
                // read from the created link itself.
                java.lang.String id = createdShareLink.response.getId();
                long sizeBytes = this.info.sizeBytes;
                java.lang.String url = createdShareLink.url;
                java.lang.String fileName = this.fileName;
                java.lang.String mimeType = this.mimeType;
                // CompletedLink takes file name, id, MIME type, size and URL in that order, which
                // differs from this task's constructor order; swapping two of the String arguments
                // would still compile.
                protectedShareLinkStore.saveCompletedLink(new CompletedLink(fileName, id, mimeType, sizeBytes, url));
                return Unit.INSTANCE;
            default:
                ProtectedShareLinkStore linkStore = this.owner.e2eKeyStore;
                CreatedShareLink createdLink = this.item;
                java.lang.String linkId = createdLink.response.getId();
                long contentSize = this.info.sizeBytes;
                java.lang.String linkUrl = createdLink.url;
                java.lang.String linkFileName = this.fileName;
                java.lang.String linkMimeType = this.mimeType;
                linkStore.saveCompletedLink(new CompletedLink(linkFileName, linkId, linkMimeType, contentSize, linkUrl));
                return Unit.INSTANCE;
        }
    }
}

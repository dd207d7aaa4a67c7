/*
 * Serves three different click handlers from one Function0 class, chosen by the action code, and
 * reads its three untyped fields differently for each. They run an owned clipboard item through
 * its owner, select a remote device, or copy a saved clip. The fields are cast only when invoke
 * runs, so constructor arguments of the wrong type fail there with a ClassCastException.
 */
package app.ui.clipboard;

import android.content.Context;

import androidx.compose.runtime.MutableState;

import app.clipboard2.ActionCallback;
import app.clipboard2.ComposeContentLambda;
import app.ui.remotefiles.FileListState;
import app.ui.remotefiles.RemoteBrowseViewModel;
import app.ui.savedclips.SavedClipsViewModel;

import com.pritabex.app.data.db.SavedClip;
import com.pritabex.app.data.model.RemoteDeviceInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ClipboardItemAction implements Function0 {
    public final int action;
    public final Object context;
    public final Object payload;
    public final Object target;

    public ClipboardItemAction(Object target, Object payload, Object context, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
        this.context = context;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int action = this.action;
        Object context = this.context;
        Object payload = this.payload;
        Object target = this.target;
        // Action 0 ignores a null item, and action 1 takes the action token from the
        // FileListState. Every other value, not only 2, falls through to the saved-clip copy.
        switch (action) {
            case 0:
                OwnedClipboardItem ownedClipboardItem = (OwnedClipboardItem) target;
                if (ownedClipboardItem != null) {
                    ((ClipboardViewModel) payload).runForOwner(ownedClipboardItem.getOwner(), (Function0) new ActionCallback(1, ownedClipboardItem, (MutableState) context));
                }
                return Unit.INSTANCE;
            case 1:
                ((RemoteBrowseViewModel) target).selectDevice((RemoteDeviceInfo) payload, ((FileListState) context).getActionToken());
                return Unit.INSTANCE;
            default:
                ((SavedClipsViewModel) target).copyToClipboard((SavedClip) payload, new ComposeContentLambda((Context) context, 6));
                return Unit.INSTANCE;
        }
    }
}

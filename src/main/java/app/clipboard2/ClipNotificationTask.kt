/*
 * Builds and posts clipboard and file push notifications, and picks its job from the integer kind.
 * Kind 0 posts a sealed notification with generic text. Kind 1 posts the full notification, which
 * it builds by running a new kind-2 task through the token store's identity check. Any other kind
 * only builds and returns that full notification. Both posting kinds skip events already recorded
 * in the token store, and they record the event key only after notifySafely reports success, so a
 * failed post can be retried later.
 */
package app.clipboard2

import android.app.Notification
import android.content.Intent
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import app.auth.AppUtil
import app.clipboard3.ClipboardSessionIdentity
import com.foldpair.app.R
import com.pritabex.app.service.NotificationCopyActivity
import app.text.ClipTextExtractor

/**
 * Builds push notifications; [kind] 0 posts the sealed notification, 1 posts the
 * full notification for the current session and 2 builds that full notification.
 */
class ClipNotificationTask(
    val context:NotificationHelper,
    val owner: ClipboardSessionIdentity,
    val  spec: PushNotificationSpec,
    val kind:Int
) :   () -> Any? {


    /**
     * Three-argument form used by kind 1; it fixes kind at 2, so the task only builds the full
     * notification.
     */
    constructor(spec:PushNotificationSpec, context:NotificationHelper, owner: ClipboardSessionIdentity):
            this(context, owner, spec,2)

    override fun invoke(): Any? {
        when(kind){

            0-> {

                val helper = context
                if (!helper.canNotify()) return Unit
                val tokenStore = helper.tokenStore
                val s = spec

                val epoch = owner.epoch
                val eventId =  s.eventId
                val eventType= s.eventType
                // The key joins session epoch, event type and id: epoch 3, type incoming_clip and
                // id 42 give 3:incoming_clip:42. The sealed post is skipped if this key or its
                // verified: form is recorded, so it is not posted after the full notification for
                // the same event and epoch.
                val eventKey = "$epoch:$eventType:$eventId"
                if (tokenStore.hasHandledPushEvent(eventKey) ||
                    tokenStore.hasHandledPushEvent("verified:$eventKey" )) return Unit

                // The request code is eventId.hashCode(), as in the build branch.
                val pending = helper.createMainPendingIntent(s.destination, eventId.hashCode(), AppUtil.inboxForSource(eventType))

                val appContext = helper.appContext
                val channelSource   = s.channelId

                val contentText     = helper.publicTextFor(eventType)

                val builder = NotificationCompat.Builder(appContext, channelSource)
                builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                builder.setContentTitle(contentText)
                builder.setContentText(appContext.getString(R.string.notif_open_to_view))


                builder.setAutoCancel(true)
                builder.setContentIntent(pending)
                // The title is only the generic public text for the event type, and the body asks
                // the user to open the app, so this notification shows no event content.
                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                val actionLabel = appContext.getString(R.string.notif_action_open)
                builder.addAction(0, actionLabel, pending)
                val result = builder.build()

                val notificationId = ClipTextExtractor.notificationIdFor(eventType, eventId)
                if (helper.notifySafely(notificationId, result)) {
                    tokenStore.rememberHandledId("handled_push_events", eventKey)
                }
                return Unit
            }

            1-> {

                val helper  = context

                if (!helper.canNotify()) return false
                val tokenStore  = helper.tokenStore
                val owner = owner
                val s = spec
                val eventId = s.eventId
                val epoch = owner.epoch
                val eventType = s.eventType
                // Only the verified: key is checked here, so a full notification can still follow
                // a sealed one for the same event. Both branches compute the notification id with
                // notificationIdFor(eventType, eventId).
                val eventKey = "verified:$epoch:$eventType:$eventId"
                if (tokenStore.hasHandledPushEvent(eventKey)) return false
                // The build runs under runIfIdentityCurrent for this owner. The returned value
                // must be a Notification, or the cast throws.
                val notification = tokenStore.runIfIdentityCurrent(owner, ClipNotificationTask(s,helper,owner)) as Notification
                val notificationId  = ClipTextExtractor.notificationIdFor(s.eventType, eventId)
                val shown = helper.notifySafely(notificationId, notification)
                if (shown) {
                    tokenStore.rememberHandledId("handled_push_events", eventKey)
                }
                // Returns whether notifySafely posted it. False also covers missing notify
                // permission and an already-handled key.
                return shown

            }

            else->{

                val helper  = context
                val tokenStore   = helper.tokenStore
                val appContext = helper.appContext

                // Content hiding is on when the preference was never written.
                val hideContent     = tokenStore.getPrefs().getBoolean("hide_notification_content", true)

                val resource: (Int) -> String = { id -> appContext.getString(id) }
                @StringRes val noSourceBody = R.string.notif_open_to_view
                val s = spec
                // With hiding on, clip and file event types get a generic title and an
                // open-to-view body. Other types, and all types with hiding off, use the resource
                // string when its id is set, else the raw title and body from the spec.
                val sealed = if (hideContent) {
                    when (s.eventType) {
                        "contact_clipboard_offer","incoming_clip" ->
                            NotificationDisplayText(
                                resource(R.string.notif_public_clip) as String,
                                resource(noSourceBody) as String
                            )
                        "contact_file_offer" , "incoming_file"  ->
                            NotificationDisplayText(
                                resource(R.string.notif_public_file) as String,
                                resource(noSourceBody) as String
                            )
                        else -> {
                            val title = s.titleResId?.let { id -> resource(id) as String? }
                                ?: s.title
                            val body = s.bodyResId?.let { id -> resource(id) as String? }
                                ?: s.body


                            NotificationDisplayText(title, body)
                        }

                    }
                } else {
                     val title = s.titleResId?.let { id -> resource(id) as String? }
                        ?: s.title

                    val body = s.bodyResId?.let { id -> resource(id) as String? }
                        ?: s.body
                        NotificationDisplayText(title, body)
                }

                val channelSuffix = s.channelId
                val eventId = s.eventId
                val eventType = s.eventType



                val pending = helper.createMainPendingIntent(s.destination, eventId.hashCode(), AppUtil.inboxForSource(eventType))

                val builder = NotificationCompat.Builder(appContext, channelSuffix)
                builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                builder.setContentTitle(sealed.title)
                builder.setContentText(sealed.body)
                builder.setAutoCancel(true)
                builder.setContentIntent(pending)
                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)



                // On a secure lock screen the public version is shown in place of the private one,
                // and it carries only the generic text for the event type.
                val publicBuilder = NotificationCompat.Builder(appContext, channelSuffix)



                    publicBuilder.setSmallIcon(android.R.drawable.stat_notify_sync)
                    publicBuilder.setContentTitle(helper.publicTextFor(eventType))
                    publicBuilder.setContentText(appContext.getString(R.string.notif_open_to_view))

                    builder.setPublicVersion(publicBuilder.build())


                val actionLabel = appContext.getString(R.string.notif_action_open)
                builder.addAction(0, actionLabel, pending)

                // Copy is offered only for incoming clips that allow it. The event id must parse
                // as a positive Long: 42 passes, while 0, -5 or abc throw IllegalArgumentException
                // and stop the build.
                if (s.canCopy && eventType == "incoming_clip") {
                    val eventId = s.eventId.toLongOrNull()?.takeIf { it > 0L }
                        ?: throw IllegalArgumentException("Required value was null.")
                    val actionLabel = appContext.getString(R.string.notif_action_copy)

                    val intent = Intent(appContext, NotificationCopyActivity::class.java)
                        .setData(helper.buildActionUri("copy", eventId.toString(),owner))
                        .putExtra("event_id", eventId)

                    // The request code hashes copy:epoch:id, so copy intents for different events
                    // or epochs get different codes unless the hashes collide.
                    val pending = helper.createActivityPendingIntent(
                        helper.putOwnerExtras(intent, owner),
                        ("copy:${owner.epoch}:$eventId").hashCode()
                    )
                    builder.addAction(0, actionLabel, pending)
                }

                // Save is offered only for incoming files that allow it, through an action intent
                // that carries the raw event id and the owner.
                if (s.canSave && eventType == "incoming_file") {

                    val actionLabel = appContext.getString(R.string.notif_action_save)
                    builder.addAction(
                        0,
                        actionLabel,
                        helper.createActionPendingIntent("com.pritabex.app.action.SAVE_FILE",s.eventId,owner)
                    )
                }

                return builder.build()
            }
        }

    }


}

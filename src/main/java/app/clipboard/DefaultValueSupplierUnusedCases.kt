// Cases 22 and 24 of app.clipboard.DefaultValueSupplier, which nothing in the app constructs; kept as they stand, out of the build.
package app.clipboard

import com.pritabex.app.service.ShareReceiverActivity
import com.pritabex.app.service.SyncForegroundService

            22 -> return ShareReceiverActivity.getPendingPackageCompletion()
            24 -> return SyncForegroundService.ACTION_START

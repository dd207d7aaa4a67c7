package app.ui.remotefiles

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewParent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.ViewModelStore
import app.auth.AppUtil
import app.clipboard.CryptoHelpers
import app.clipboard.CustodyState
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.ParsedAuthLink
import app.clipboard3.RelayUrls
import app.clipboard3.SharedSupport
import app.descriptors.ElementDescriptor
import app.navcompose.ComposableNavigator
import app.navcompose.DialogNavigator
import app.navcompose.GraphNavigator
import app.navigation.HostController
import app.navigation.StoreViewModel
import app.netcompat.RequestCompat
import app.resultcontract.ResultContract
import app.resultlauncher.FilePickerInitializer
import app.resultlauncher.FilePickerLauncher
import app.resultlauncher.LauncherHolder
import app.resultlauncher.LauncherRegistration
import app.resultlauncher.LocalActivityResultRegistryOwner
import app.serialization.DecodingException
import app.serialization.SerializerScope
import app.viewmodelextras.DefaultExtras
import app.worker.BackoffPolicy
import androidx.work.NetworkType
import app.worker.OneTimeWork
import app.worker.OneTimeWorkBuilder
import app.worker.OutOfQuotaPolicy
import app.worker.UniqueWorkPolicy
import app.worker.UriTrigger
import app.worker.WorkConstraints
import app.worker.WorkData
import app.worker.WorkLogger
import app.worker.WorkQueue
import androidx.work.WorkInfo.State as WorkState
import app.workimpl.WorkDatabasePaths
import app.workimpl.WorkScheduler
import com.foldpair.app.R
import com.google.gson.JsonParser
import com.pritabex.app.data.repository.ClipboardPublishIssue
import com.pritabex.app.data.repository.RelayNegotiationResult
import com.pritabex.app.data.repository.SentryScopeEnricher
import com.pritabex.app.service.NotificationActionWorker
import io.sentry.Sentry
import io.sentry.p4_2
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CancellationException

abstract class RelaySupport
{
  abstract fun getScope(): p4_2

  abstract fun setOrdered(ordered: Boolean)

  abstract fun setLenient(lenient: Boolean)

  /**
   * Decides if a non-null value follows at the current position; always true here.
   */
  open fun decodeNotNullMark(): Boolean = true

  /**
   * Starts composite value at current position with the given [descriptor].
   * Returns decoder to read this composite value.
   */
  open fun beginStructure(descriptor: ElementDescriptor): RelaySupport = this

  /**
   * Decodes and returns _Boolean_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeBoolean(): Boolean
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _Byte_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeByte(): Byte
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _Short_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeShort(): Short
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _Int_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeInt(): Int
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _Long_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeLong(): Long
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _Float_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeFloat(): Float
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _Double_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeDouble(): Double
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _Char_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeChar(): Char
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _String_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeString(): String
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes enum value and returns the index of the corresponding enum entry in the given [enumDescriptor].
   * By default, throws [DecodingException].
   */
  open fun decodeEnum(enumDescriptor: ElementDescriptor): Int
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes a value with the given [deserializer].
   */
  open fun decodeSerializable(deserializer: SerializerScope): Any? = deserializer.deserialize(this)

  /**
   * Decodes a value with the given [deserializer]; [descriptor] is not used here.
   */
  open fun decodeSerializableValue(descriptor: ElementDescriptor, deserializer: SerializerScope): Any? = decodeSerializable(deserializer)

  abstract fun decodeElementIndex(descriptor: ElementDescriptor): Int

  open fun throwUnsupported()
  {
    throw DecodingException("${this::class} can't retrieve untyped values", 0)
  }

  companion object
  {
    const val DEFAULT_MODE = 0

    const val DEFAULT_LEVEL = 0

    const val DEFAULT_FLAGS = 0

    @JvmStatic
    fun appendPlaceholders(builder: StringBuilder, count: Int)
    {
      for (i in 0 until count)
      {
        builder.append("?")
        if (i < count - 1)
        {
          builder.append(",")
        }
      }
    }

    @JvmStatic
    fun getCallbackName(callback: KeyEvent.Callback?): String? = callback?.javaClass?.let { clazz ->
      clazz.canonicalName ?: clazz.simpleName
    }

    @JvmStatic
    fun obtainViewModel(viewModelStore: ViewModelStore): StoreViewModel
    {
      val extras = DefaultExtras.EMPTY
      val factory = StoreViewModel.FACTORY
      val provider = com.google.firebase.messaging.z(viewModelStore, factory, extras)
      val modelClass = StoreViewModel::class
      val qualifiedName = modelClass.qualifiedName
        ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
      return provider.q("androidx.lifecycle.ViewModelProvider.DefaultKey:$qualifiedName", modelClass) as StoreViewModel
    }

    @JvmStatic
    fun serializeTriggers(triggers: Set<UriTrigger>): ByteArray {
      if (triggers.isEmpty()) return ByteArray(0)
      return ByteArrayOutputStream().use { outputStream ->
        ObjectOutputStream(outputStream).use { objectOutputStream ->
          objectOutputStream.writeInt(triggers.size)
          for (trigger in triggers) {
            objectOutputStream.writeUTF(trigger.uri.toString())
            objectOutputStream.writeBoolean(trigger.forDescendants)
          }
        }
        outputStream.toByteArray()
      }
    }

    @JvmStatic
    fun deserializeTriggers(bytes: ByteArray): LinkedHashSet<UriTrigger> {
      val triggers = LinkedHashSet<UriTrigger>()
      if (bytes.isEmpty()) return triggers
      ByteArrayInputStream(bytes).use { inputStream ->
        try {
          ObjectInputStream(inputStream).use { objectInputStream ->
            val size = objectInputStream.readInt()
            for (i in 0 until size) {
              val uri = Uri.parse(objectInputStream.readUTF())
              val isForSelf = objectInputStream.readBoolean()
              triggers.add(UriTrigger(isForSelf, uri))
            }
          }
        } catch (e: IOException) {
          e.printStackTrace()
        }
      }
      return triggers
    }

    @JvmStatic
    fun networkTypeToInt(networkType: NetworkType): Int = when (networkType)
    {
      NetworkType.NOT_REQUIRED -> 0

      NetworkType.CONNECTED -> 1

      NetworkType.UNMETERED -> 2

      NetworkType.NOT_ROAMING -> 3

      NetworkType.METERED -> 4
      else ->
      {
        return if (Build.VERSION.SDK_INT >= 30 && networkType == NetworkType.TEMPORARILY_UNMETERED)
        {
          5
        }
        else
        {
          throw IllegalArgumentException("Could not convert $networkType to int")
        }
      }
    }

    @JvmStatic
    fun toWorkState(value: Int): WorkState = when (value)
    {
      0 -> WorkState.ENQUEUED

      1 -> WorkState.RUNNING

      2 -> WorkState.SUCCEEDED

      3 -> WorkState.FAILED

      4 -> WorkState.BLOCKED

      5 -> WorkState.CANCELLED

      else ->
      {
        throw IllegalArgumentException("Could not convert $value to State")
      }
    }

    @JvmStatic
    fun toOutOfQuotaPolicy(value: Int): OutOfQuotaPolicy = when (value)
    {
      0 -> OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST

      1 -> OutOfQuotaPolicy.DROP_WORK_REQUEST

      else ->
      {
        throw IllegalArgumentException("Could not convert $value to OutOfQuotaPolicy")
      }
    }

    @JvmStatic
    fun toBackoffPolicy(value: Int): BackoffPolicy = when (value)
    {
      0 -> BackoffPolicy.EXPONENTIAL

      1 -> BackoffPolicy.LINEAR

      else ->
      {
        throw IllegalArgumentException("Could not convert $value to BackoffPolicy")
      }
    }

    @JvmStatic
    fun toNetworkType(value: Int): NetworkType
    {
      return when (value)
      {
        0 -> NetworkType.NOT_REQUIRED

        1 -> NetworkType.CONNECTED

        2 -> NetworkType.UNMETERED

        3 -> NetworkType.NOT_ROAMING

        4 -> NetworkType.METERED
        else ->
        {
          if (Build.VERSION.SDK_INT < 30 || value != 5)
          {
            throw IllegalArgumentException("Could not convert $value to NetworkType")
          }
          NetworkType.TEMPORARILY_UNMETERED
        }
      }
    }

    @JvmStatic
    fun serializeRequestCompat(requestCompat: RequestCompat): ByteArray
    {
      if (Build.VERSION.SDK_INT < 28) return ByteArray(0)
      val request = requestCompat.networkRequest as android.net.NetworkRequest? ?: return ByteArray(0)
      return ByteArrayOutputStream().use { outputStream ->
        ObjectOutputStream(outputStream).use { objectOutputStream ->
          val transports = RelaySupport.transportTypeCodes(request)
          val capabilities = RelaySupport.capabilityCodes(request)
          objectOutputStream.writeInt(transports.size)
          for (transport in transports) {
            objectOutputStream.writeInt(transport)
          }
          objectOutputStream.writeInt(capabilities.size)
          for (i in capabilities.indices) {
            objectOutputStream.writeInt(capabilities[i])
          }
        }
        outputStream.toByteArray()
      }
    }

    @JvmStatic
    fun transportTypeCodes(request: android.net.NetworkRequest): IntArray
    {
      if (Build.VERSION.SDK_INT >= 31) {
        return request.getTransportTypes()
      } else {
        val candidates = intArrayOf(
          android.net.NetworkCapabilities.TRANSPORT_CELLULAR,
          android.net.NetworkCapabilities.TRANSPORT_WIFI,
          android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH,
          android.net.NetworkCapabilities.TRANSPORT_ETHERNET,
          android.net.NetworkCapabilities.TRANSPORT_VPN,
          android.net.NetworkCapabilities.TRANSPORT_WIFI_AWARE,
          android.net.NetworkCapabilities.TRANSPORT_LOWPAN,
          android.net.NetworkCapabilities.TRANSPORT_USB,
          android.net.NetworkCapabilities.TRANSPORT_TEST
        )
        return candidates.filter { request.hasTransport(it) }.toIntArray()
      }
    }

    @JvmStatic
    fun capabilityCodes(request: android.net.NetworkRequest): IntArray
    {
      if (Build.VERSION.SDK_INT >= 31) {
        return request.getCapabilities()
      } else {
        val capabilities = intArrayOf(
          android.net.NetworkCapabilities.NET_CAPABILITY_MMS,
          android.net.NetworkCapabilities.NET_CAPABILITY_SUPL,
          android.net.NetworkCapabilities.NET_CAPABILITY_DUN,
          android.net.NetworkCapabilities.NET_CAPABILITY_FOTA,
          android.net.NetworkCapabilities.NET_CAPABILITY_IMS,
          android.net.NetworkCapabilities.NET_CAPABILITY_CBS,
          android.net.NetworkCapabilities.NET_CAPABILITY_XCAP,
          android.net.NetworkCapabilities.NET_CAPABILITY_EIMS,
          android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
          android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET,
          android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
          android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED,
          android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
          android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED,
          android.net.NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL,
          android.net.NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
          android.net.NetworkCapabilities.NET_CAPABILITY_FOREGROUND,
          android.net.NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
          android.net.NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
          android.net.NetworkCapabilities.NET_CAPABILITY_OEM_PAID,
          android.net.NetworkCapabilities.NET_CAPABILITY_MCX,
          android.net.NetworkCapabilities.NET_CAPABILITY_PARTIAL_CONNECTIVITY,
          android.net.NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED,
          android.net.NetworkCapabilities.NET_CAPABILITY_OEM_PRIVATE,
          android.net.NetworkCapabilities.NET_CAPABILITY_VEHICLE_INTERNAL,
          android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
          android.net.NetworkCapabilities.NET_CAPABILITY_ENTERPRISE,
          android.net.NetworkCapabilities.NET_CAPABILITY_VSIM,
          android.net.NetworkCapabilities.NET_CAPABILITY_BIP
        )
        return capabilities.filter { request.hasCapability(it) }.toIntArray()
      }
    }

    @JvmStatic
    fun deserializeRequestCompat(bytes: ByteArray): RequestCompat = if (Build.VERSION.SDK_INT >= 28 && bytes.isNotEmpty())
    {
      ByteArrayInputStream(bytes).use { input ->
        ObjectInputStream(input).use { objectIn ->
          val transports = IntArray(objectIn.readInt()) { objectIn.readInt() }
          val capabilities = IntArray(objectIn.readInt()) { objectIn.readInt() }
          AppUtil.buildNetworkRequest(capabilities, transports)
        }
      }
    }
    else
    {
      RequestCompat(null)
    }

    @JvmStatic
    fun stateToInt(value: WorkState): Int = when (value)
    {
      WorkState.ENQUEUED -> 0

      WorkState.RUNNING -> 1

      WorkState.SUCCEEDED -> 2

      WorkState.FAILED -> 3

      WorkState.BLOCKED -> 4

      WorkState.CANCELLED -> 5
    }

    @JvmStatic
    fun migrateWorkDatabase(context: Context) {
      val legacyPath = context.getDatabasePath("androidx.work.workdb")
      if (legacyPath.exists()) {
        WorkLogger.get().debug(WorkDatabasePaths.TAG, "Migrating WorkDatabase to the no-backup directory")

        val legacyDatabasePath = context.getDatabasePath("androidx.work.workdb")
        val noBackupFilesDir = context.getNoBackupFilesDir()
        val newDatabasePathFolder = File(noBackupFilesDir, "androidx.work.workdb")

        val files = WorkDatabasePaths.EXTRA_SUFFIXES.associate { suffix ->
          File(legacyDatabasePath.path + suffix) to File(newDatabasePathFolder.path + suffix)
        } + (legacyDatabasePath to newDatabasePathFolder)

        for ((legacyFile, newFile) in files) {
          if (legacyFile.exists()) {
            if (newFile.exists()) {
              WorkLogger.get().warning(WorkDatabasePaths.TAG, "Over-writing contents of $newFile")
            }

            val renaming = legacyFile.renameTo(newFile)
            val message = if (renaming) {
              "Migrated $legacyFile" + ""+ "$newFile"
            } else {
              "Renaming $legacyFile" + ""+ "$newFile" + " failed"
            }

            WorkLogger.get().debug(WorkDatabasePaths.TAG, message)
          }
        }
      }
    }

    @JvmStatic
    fun hashClipboardKey(origin: String, accountId: String): String = "clipboard_e2e_required_v1_${
      MessageDigest.getInstance("SHA-256")
        .digest((origin + "|" + accountId).toByteArray(Charsets.UTF_8))
        .joinToString(separator = "", transform = "%02x"::format)
    }"

    @JvmStatic
    fun canonicalizeOrigin(origin: String): String?
    {
      val parsed = WorkQueue.parseOrigin(origin)
      if (parsed != null)
      {
        val canonical = RelayUrls.canonicalOrigin(origin)
        if (canonical != parsed)
        {
          return canonical
        }
      }
      return null
    }

    @JvmStatic
    fun isRateLimitError(statusCode: Int, body: String?): Boolean = statusCode == 401 || extractErrorCode(body) in setOf(
      "email_already_registered", "link_expired", "device_limit_reached", "device_limit", "too_many_attempts"
    )

    @JvmStatic
    fun extractErrorCode(responseBody: String?): String? = try
    {
      val json = JsonParser.parseString(responseBody ?: "").asJsonObject
      json["reasonCode"]?.asString ?: json["error"]?.asString ?: json["code"]?.asString
    }
    catch (e: Exception)
    {
      null
    }

    @JvmStatic
    fun parseRelayAddress(address: String): ParsedAuthLink?
    {
      val clean = address.substringBefore('#')
      val fragment = address.substringAfter('#')
      if (fragment.isEmpty()) return null
      val bare = clean.substringAfter("://").substringBefore('?')
      val relayOrigin = bare.substringBefore('/')
      val parts = bare.substringAfter('/').split('/').filter { it.isNotEmpty() }
      if (parts.size < 2 || parts[0] != "auth") return null
      val entryToken = parts[1]
      val params = parseQueryParams(fragment)
      val accountId = params["s"] ?: return null
      if (entryToken.isEmpty() || accountId.isEmpty() || relayOrigin.isEmpty()) return null
      return ParsedAuthLink(entryToken, accountId, "${clean.substringBefore("://")}://$relayOrigin")
    }

    @JvmStatic
    fun parseQueryParams(query: String): Map<String, String> = query.split('&')
      .mapNotNull { pair ->
        if (pair.isEmpty()) return@mapNotNull null
        val idx = pair.indexOf('=')
        if (idx < 0) return@mapNotNull null
        // A part that fails to decode is skipped
        val key = try
        {
          URLDecoder.decode(pair.substring(0, idx), "UTF-8")
        }
        catch (e: IllegalArgumentException)
        {
          null
        } ?: return@mapNotNull null
        val value = try
        {
          URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
        }
        catch (e: IllegalArgumentException)
        {
          null
        } ?: return@mapNotNull null
        key to value
      }.toMap()

    @JvmStatic
    fun logDebug(tag: Any, subTag: String, message: String)
    {
      val fullTag = "TRuntime.$subTag"
      if (Log.isLoggable(fullTag, Log.DEBUG)) Log.d(fullTag, String.format(message, tag))
    }

    @JvmStatic
    fun logError(tag: String, message: String, throwable: Exception)
    {
      val fullTag = "TRuntime.$tag"
      if (Log.isLoggable(fullTag, Log.ERROR)) Log.e(fullTag, message, throwable)
    }

    @Composable
    @JvmStatic
    fun rememberActivityLauncher(
      contract: ResultContract,
      onResult: (Any?) -> Unit
    ): FilePickerLauncher
    {
      val currentContract = rememberUpdatedState(contract)
      val currentOnResult = rememberUpdatedState(onResult)
      val key = rememberSaveable(init = FilePickerInitializer.INSTANCE)
      val activityResultRegistryOwner = LocalActivityResultRegistryOwner.current
          ?: error("No ActivityResultRegistryOwner was provided via LocalActivityResultRegistryOwner")
      val activityResultRegistry = activityResultRegistryOwner.activityResultRegistry
      val resultHolder = remember {
        LauncherHolder()
      }
      val filePickerLauncher = remember {
        FilePickerLauncher(resultHolder, currentContract)
      }
      val registration = remember(resultHolder, activityResultRegistry, key, contract, currentOnResult) {
        LauncherRegistration(resultHolder, activityResultRegistry, key, contract, currentOnResult, 0)
      }

      DisposableEffect(activityResultRegistry, key, contract, registration)

      return filePickerLauncher
    }

    @JvmStatic
    fun createNavController(context: Context): HostController
    {
      val controller = HostController(context)
      val provider = controller.navigatorProvider
      provider.addNavigator(GraphNavigator(provider))
      val composableNavigator = ComposableNavigator()
      controller.navigatorProvider.addNavigator(composableNavigator)
      val dialogNavigator = DialogNavigator()
      controller.navigatorProvider.addNavigator(dialogNavigator)
      return controller
    }

    @JvmStatic
    fun enqueueSaveFileAction(
      context: Context, transferId: String, confirmOnCellular: Boolean, owner: ClipboardSessionIdentity
    )
    {
      if (transferId.isBlank()) return
      val network = if (confirmOnCellular) NetworkType.UNMETERED else NetworkType.CONNECTED
      val triggers = LinkedHashSet<UriTrigger>()
      val builder = OneTimeWorkBuilder(NotificationActionWorker::class.java).m(
        WorkConstraints(RequestCompat(null), network, false, false, false, false, -1L, -1L, triggers.toSet())
      )
      val inputData = WorkData(
        mapOf(
          "action" to "com.pritabex.app.action.SAVE_FILE",
          "transfer_id" to transferId,
          "action_owner_account" to owner.accountId,
          "action_owner_device" to owner.deviceId,
          "action_owner_relay" to owner.relayUrl,
          "action_owner_epoch" to owner.epoch
        )
      )
      WorkQueue.validateData(inputData)
      val request: OneTimeWork = builder.n(inputData).b() as OneTimeWork
      WorkScheduler.getInstance(context).enqueueUniqueWork(
        "notification_action_${owner.epoch}_com.pritabex.app.action.SAVE_FILE_${if (confirmOnCellular) "wifi" else "any"}_$transferId",
        UniqueWorkPolicy.REPLACE,
        request
      )
    }

    @JvmStatic
    fun describeHoldReason(context: Context, reason: RelayNegotiationResult): String =
      context.getString(
        when (reason)
        {
          RelayNegotiationResult.RELAY_UNSUPPORTED_PROTOCOL -> R.string.clipboard_hold_relay_unsupported
          RelayNegotiationResult.POLICY_UNKNOWN -> R.string.clipboard_hold_policy_unknown
          RelayNegotiationResult.FLEET_NOT_READY -> R.string.clipboard_hold_fleet_not_ready
          RelayNegotiationResult.ENCRYPTION_DISABLED -> R.string.clipboard_hold_encryption_disabled
          RelayNegotiationResult.KEY_UNAVAILABLE -> R.string.clipboard_hold_key_unavailable
          RelayNegotiationResult.SESSION_UNAVAILABLE -> R.string.clipboard_hold_session_unavailable
        }
      )

    @JvmStatic
    fun describeClipboardStatus(issue: ClipboardPublishIssue, context: Context): String
    {
      val base = issue.holdReason?.let { describeHoldReason(context, it) }
          ?: if (issue.reasonCode == "clipboard_disabled")
          {
            context.getString(R.string.clipboard_send_disabled_guidance)
          }
          else
          {
            return issue.diagnosticMessage
          }
      return if (issue.previousSendUnconfirmed) context.getString(R.string.clipboard_hold_previous_send, base) else base
    }

    @JvmStatic
    fun runWithFailureReport(
      action: RemoteFileHandoffAction,
      launch: () -> Unit,
      showFailure: (RemoteFileHandoffAction) -> Unit
    )
    {
      val reportFailure = CaptureHandoffFailureReference
      try
      {
        launch()
      }
      catch (cancelled: CancellationException)
      {
        throw cancelled
      }
      catch (e: Exception)
      {
        try
        {
          reportFailure(action)
        }
        catch (ignored: Exception)
        {
          // Reporting is best-effort
        }
        showFailure(action)
      }
    }

    @JvmStatic
    fun reportOnce(cause: String, area: String)
    {
      if (!SharedSupport.registry.add(cause)) return
      try
      {
        Sentry.withScope(SentryScopeEnricher(cause, area, 1))
      }
      catch (ignored: Exception)
      {
        // Reporting is best-effort
      }
    }

    @JvmStatic
    fun getDisjointViewParent(view: View): ViewParent?
    {
      val parent = view.getParent()
      if (parent != null)
      {
        return parent
      }
      val parentTag = view.getTag(R.id.view_tree_disjoint_parent)
      return if (parentTag is ViewParent)
      {
        parentTag
      }
      else
      {
        null
      }
    }

    @JvmStatic
    fun getMessagingPrefs(context: Context): SharedPreferences =
      (context.getApplicationContext() ?: context).getSharedPreferences("com.google.firebase.messaging", 0)
  }
}

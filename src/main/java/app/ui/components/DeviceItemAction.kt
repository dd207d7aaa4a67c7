package app.ui.components

/** Status kind of a device row, which picks the status chip's icon and colours. */
enum class DeviceItemAction { Online, Waiting, Unavailable, Error }

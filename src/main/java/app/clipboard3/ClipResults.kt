package app.clipboard3

/** What reading a clip off the clipboard gave: text ([TextContent]) or an image ([PngImage]). */
interface ClipDataResult

/** What shrinking a clipboard image gave: PNG bytes ([PngImageState]) or an error ([ErrorOutcome]). */
interface ImageReduceResult

/** What opening a saved clip's body gave; [UnavailableState] when it cannot be shown. */
sealed interface ClipBodyResult<out T>

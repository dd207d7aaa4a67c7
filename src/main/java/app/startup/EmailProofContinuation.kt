package app.startup

/** Which top-level flow MainScreenContent shows: joining as a device, the main screen or sign-in. */
internal enum class EmailProofContinuation { Join, Main, SignIn }

package app.ui.remotefiles

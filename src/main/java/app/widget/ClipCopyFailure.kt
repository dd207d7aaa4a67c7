package app.widget

/**
 * A recorded failure of a widget clip copy: [FailureBreadcrumb] or [WidgetCopyFailedBreadcrumb].
 */
internal interface ClipCopyFailure

package app.ui.components

/** The billing periods the upgrade dialog offers. */
enum class BillingPeriod { ANNUAL, MONTHLY }

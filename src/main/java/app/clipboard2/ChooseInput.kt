package app.clipboard2

data class ChooseInput(val targets: List<ShareTarget>) : ShareChoice {
  /**
   * Each target is listed through its own string form.
   */
  override fun toString(): String = "Choose(targets=$targets)"
}

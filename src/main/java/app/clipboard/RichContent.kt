package app.clipboard

data class RichContent(val bundle: RichContentBundle) {
    /**
     * Only the class label differs from the generated form; the bundle prints through its own
     * toString.
     */
    override fun toString(): String = "Rich(bundle=$bundle)"
}

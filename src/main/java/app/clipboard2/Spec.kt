/*
 * Plain value holder: an id, two resource ints and an importance level.
 */
package app.clipboard2

data class Spec(
    val id: String,
    val nameRes: Int,
    val descriptionRes: Int,
    val importance: Int,
)

/*
 * Joins the current value of StateFlow with the writing methods of MutableSharedFlow and adds no
 * members of its own.
 */
package app.flow;

public interface MutableStateFlow extends StateFlow, MutableSharedFlow {
}

/*
 * Adds nothing to Flow; it lets types such as SharedFlowAdapter and StateFlow declare themselves
 * shared flows.
 */
package app.flow;

public interface SharedFlow extends Flow {
}

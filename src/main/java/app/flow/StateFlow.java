package app.flow;

/**
 * A SharedFlow that also exposes a current value.
 */
public interface StateFlow extends SharedFlow {

    /**
     * The current value of this state flow.
     */
    public abstract Object getValue();
}

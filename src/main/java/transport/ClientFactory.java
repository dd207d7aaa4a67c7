package transport;

import android.content.Context;
import android.os.Looper;

import app.client.ClientConfig;
import app.connection.Connection;
import app.connection.ConnectionCallbacks;
import app.connection.ViewContext;
import app.worker.Async;

/**
 * Creates client [Connection] instances.
 */
public abstract class ClientFactory extends Async {

    /**
     * Builds a new client for the given context and looper.
     *
     * @param connectionCallbacks receiver of connection events
     */
    public abstract Connection createClient(Context context, Looper looper, ClientConfig config, Object options, ConnectionCallbacks connectionCallbacks, ViewContext viewContext);
}

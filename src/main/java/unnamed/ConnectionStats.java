package unnamed;

/**
 * Figures of the running connection, kept by the VPN service.
 */
public class ConnectionStats {

    /** When the connection came up, in milliseconds since 1970. */
    public final long connectedSince;

    public ConnectionStats(long connectedSince) {
        this.connectedSince = connectedSince;
    }
}

package net.openvpn.openvpn;

/**
 * Stand-in for the OpenVPN 3 core's Java binding to its native engine, which no registry serves.
 * It opens no tunnel and touches no network: connect() and stop() only move the session's state
 * and report each step through event(), as the engine reports its events to its client.
 */
public class ClientAPI_OpenVPNClient {

    private boolean running;

    /** The expiry that the engine build carries, in seconds since 1970: the system property openvpn.app_expire, 0 when unset. */
    public static int app_expire() {
        return Integer.getInteger("openvpn.app_expire", 0);
    }

    /** Brings the session up, reporting CONNECTING, then CONNECTED. */
    public void connect() {
        if (running) {
            return;
        }
        running = true;
        event("CONNECTING");
        event("CONNECTED");
    }

    /** Ends a running session, reporting DISCONNECTED. */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        event("DISCONNECTED");
    }

    /** Receives each of the engine's events; the client overrides it. */
    public void event(String name) {
    }
}

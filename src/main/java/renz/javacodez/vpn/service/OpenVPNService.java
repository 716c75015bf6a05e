/*
 * Holds at most one engine session and passes its traffic to the registered listeners. sendMessage
 * first relays the message to every listener. It then starts a session on CONNECT when none
 * exists, or stops the current one on DISCONNECT. The session's event() callbacks reach
 * onEngineEvent, which relays each event to the listeners. Only for CONNECTED and DISCONNECTED
 * does it also update connected, stats, session and the ongoing notification, then call
 * onStateChanged on each listener. Binding yields a VpnBinder only for the action keyed by
 * StringDecryptor; other binds fall to VpnService's own onBind.
 */
package renz.javacodez.vpn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import app.dev.rlb.akvipnet.R;

import java.util.ArrayList;

import net.openvpn.openvpn.ClientAPI_OpenVPNClient;

import unnamed.ConnectionStats;
import unnamed.StringDecryptor;

/**
 * Runs the VPN session on the engine and tells its listeners of every message, event and state change.
 */
public class OpenVPNService extends VpnService {

    /**
     * The two codes sendMessage acts on; any other code is only relayed to listeners.
     */
    public static final int CONNECT = 16;
    public static final int DISCONNECT = 0;
    public static final int NOTIFICATION_ID = 1;

    private static final String CHANNEL_ID = "vpn";

    /**
     * Listeners are called in insertion order; addVpnStateListener skips one that is already
     * present, so each listener hears a message once.
     */
    public final ArrayList<VpnStateListener> vpnStateListeners = new ArrayList<>();

    public VpnSession session;
    public ConnectionStats stats;
    /**
     * Set true on the CONNECTED event and false on DISCONNECTED; other events leave it unchanged.
     */
    public boolean connected;
    /**
     * Only set here, from the start intent's extra in onStartCommand.
     */
    public boolean legacy;

    public interface VpnStateListener {
        void onStateChanged();

        void onVpnMessage(VpnMessage msg);

        void onVpnEvent(VpnEvent event);

        PendingIntent getNotificationIntent(int id);
    }

    public class VpnBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public static class VpnMessage {
        public final int code;
        public final String text;
        public final String info;
        public final Object data;
        public final VpnStateListener sender;

        public VpnMessage(int code, String text, String info, Object data, VpnStateListener sender) {
            this.code = code;
            this.text = text;
            this.info = info;
            this.data = data;
            this.sender = sender;
        }
    }

    public static class VpnEvent {
        public final String name;

        public VpnEvent(String name) {
            this.name = name;
        }
    }

    /** The sessions that run on the service. */
    public static class VpnInfo extends ArrayList<VpnSession> {
    }

    /** A session on the engine, whose events go to the service. */
    public class VpnSession extends ClientAPI_OpenVPNClient {
        @Override
        public void event(String name) {
            onEngineEvent(name);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent carrying this action gets the local binder; any other intent goes to
        // VpnService.onBind.
        if (StringDecryptor.decrypt(-45149109612227L).equals(intent.getAction())) {
            return new VpnBinder();
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, leaves legacy unchanged.
        if (intent != null && StringDecryptor.decrypt(-60065531031235L).equals(intent.getAction())) {
            legacy = intent.getBooleanExtra(StringDecryptor.decrypt(-59932387045059L), false);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    public void addVpnStateListener(VpnStateListener listener) {
        if (!vpnStateListeners.contains(listener)) {
            vpnStateListeners.add(listener);
        }
    }

    /**
     * Builds a new list on each call: empty with no session, otherwise holding the one session.
     */
    public VpnInfo getSessions() {
        VpnInfo info = new VpnInfo();
        if (session != null) {
            info.add(session);
        }
        return info;
    }

    /** Tells every listener of the message; CONNECT starts a session, DISCONNECT stops it. */
    public void sendMessage(int code, String text, String info, Object data, VpnStateListener sender) {
        VpnMessage msg = new VpnMessage(code, text, info, data, sender);
        for (VpnStateListener listener : vpnStateListeners) {
            listener.onVpnMessage(msg);
        }

        // A CONNECT while a session exists is only relayed, so at most one session runs, and it is
        // kept until the DISCONNECTED event clears it.
        if (code == CONNECT && session == null) {
            session = new VpnSession();
            session.connect();
        } else if (code == DISCONNECT && session != null) {
            // The session is not cleared here; stop() reports DISCONNECTED, and that event's
            // handling nulls it.
            session.stop();
        }
    }

    private void onEngineEvent(String name) {
        VpnEvent event = new VpnEvent(name);
        for (VpnStateListener listener : vpnStateListeners) {
            listener.onVpnEvent(event);
        }

        NotificationManager notifications = getSystemService(NotificationManager.class);
        if (name.equals("CONNECTED")) {
            connected = true;
            // Marks the connection time with the current wall-clock milliseconds.
            stats = new ConnectionStats(System.currentTimeMillis());
            // The channel must exist before notify, since on Android 8 and later a notification
            // posted to a missing channel isn't shown.
            notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            // Posted under NOTIFICATION_ID, so the DISCONNECTED branch cancels this same
            // notification.
            notifications.notify(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(notificationIntent())
                    .setOngoing(true)
                    .build());
        } else if (name.equals("DISCONNECTED")) {
            connected = false;
            session = null;
            stats = null;
            notifications.cancel(NOTIFICATION_ID);
        } else {
            // Other events, such as CONNECTING, reach onVpnEvent but trigger no state update and
            // no onStateChanged.
            return;
        }

        for (VpnStateListener listener : vpnStateListeners) {
            listener.onStateChanged();
        }
    }

    /** The first listener's notification intent that is not null. */
    private PendingIntent notificationIntent() {
        // Asks the listeners in order; with none giving an intent, the notification has no tap
        // action.
        for (VpnStateListener listener : vpnStateListeners) {
            PendingIntent intent = listener.getNotificationIntent(NOTIFICATION_ID);
            if (intent != null) {
                return intent;
            }
        }
        return null;
    }
}

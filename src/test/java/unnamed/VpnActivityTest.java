/*
 * Robolectric tests of VpnActivity run through MainActivity. They cover the launch-time root and
 * signature checks, binding and detaching the VPN and injector services, starting and toggling the
 * VPN, the state getters, the engine expiry date, profile loading, the confirm dialog and the file
 * picker. The @Before step registers the real service objects' binders, and launch idles the main
 * looper, so each screen is bound before any assertion runs. Intent actions, file names and JSON
 * keys come from StringDecryptor, matching the keys the app code uses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Toast;

import app.dev.rlb.akvipnet.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import renz.javacodez.vpn.activities.FileDialog;
import renz.javacodez.vpn.service.InjectorService;
import renz.javacodez.vpn.service.OpenVPNService;

@RunWith(RobolectricTestRunner.class)
public class VpnActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private OpenVPNService vpn;
    private InjectorService injector;

    /** A screen that records onServiceReady. */
    public static class ReadyScreen extends MainActivity {
        boolean ready;

        @Override
        public void onServiceReady() {
            ready = true;
        }
    }

    @Before
    public void handOnServices() {
        // Robolectric creates no service on bindService: hand on the binders that Android would.
        vpn = Robolectric.setupService(OpenVPNService.class);
        // Carries the same action that onBind checks; without it onBind would return VpnService's
        // binder instead of a VpnBinder.
        Intent bind = new Intent(app, OpenVPNService.class).setAction(StringDecryptor.decrypt(-45149109612227L));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), vpn.onBind(bind));
        injector = Robolectric.setupService(InjectorService.class);
        Intent inject = new Intent(app, InjectorService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(inject, inject.getComponent(), injector.onBind(inject));
    }

    private <T extends MainActivity> T launch(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Idling delivers the queued service connections, so the screen is bound when launch
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void cleanLaunchStaysOpenAndIsBound() {
        MainActivity screen = launch(MainActivity.class);

        // Robolectric gives the package no signatures: checkSC's loop throws, which it ignores.
        assertFalse(screen.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        // The screen holds the same service object that the @Before step bound.
        assertSame(vpn, screen.vpnService);
    }

    @Test
    public void rootManagementAppShowsLongToastAndFinishes() {
        PackageInfo magisk = new PackageInfo();
        // Robolectric's package manager now reports this package as installed, and rootbeer-lib's
        // root-management-app check looks for it.
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(magisk);

        MainActivity screen = launch(MainActivity.class);

        assertTrue(screen.isFinishing());
        // The expected toast text is computed with the same StringDecryptor call, not written as a
        // literal.
        assertEquals(StringDecryptor.decrypt(-130541649391299L), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void otherSignatureFinishes() {
        // Gives the app a signature other than the expected one; the screen finishes without a
        // toast, unlike the root case.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0102")};

        MainActivity screen = launch(MainActivity.class);

        assertTrue(screen.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void bindThenDetachTwice() {
        ReadyScreen screen = launch(ReadyScreen.class);
        assertTrue(screen.ready);
        // Exactly one listener, so binding registered the screen once.
        assertEquals(Arrays.asList(screen), vpn.vpnStateListeners);

        screen.detachVpnService();
        // A second detach must not unbind again, which is why only one unbound connection is
        // recorded.
        screen.detachVpnService();

        assertTrue(vpn.vpnStateListeners.isEmpty());
        assertNull(screen.vpnService);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void startKeepsLegacyFlag() {
        MainActivity screen = launch(MainActivity.class);
        // Drops the service starts made during launch, so the next started service is the one
        // startVpnService sends.
        shadowOf(screen).clearStartedServices();
        screen.startVpnService(true);

        Intent started = shadowOf(screen).getNextStartedService();
        // Feeding that intent to onStartCommand shows that its action and extra match what the
        // service reads, setting legacy.
        assertEquals(OpenVPNService.START_STICKY, vpn.onStartCommand(started, 0, 1));
        assertTrue(vpn.legacy);
    }

    @Test
    public void toggleConnectsAndDisconnects() {
        MainActivity screen = launch(MainActivity.class);
        List<String> heard = new ArrayList<>();
        // FLAG_IMMUTABLE is required for a PendingIntent on Android 12 and later.
        PendingIntent tap = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        vpn.addVpnStateListener(new OpenVPNService.VpnStateListener() {
            public void onStateChanged() {
                heard.add("state");
            }

            public void onVpnMessage(OpenVPNService.VpnMessage msg) {
                heard.add("message " + msg.code);
            }

            public void onVpnEvent(OpenVPNService.VpnEvent event) {
                heard.add(event.name);
            }

            public PendingIntent getNotificationIntent(int id) {
                return tap;
            }
        });
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // The engine's connect() reports both of its events at once, so connecting completes
        // inside toggleVpn.
        screen.toggleVpn(true);
        assertTrue(vpn.connected);
        // The order shows the message is relayed before the session starts, and that CONNECTING
        // brings no state change.
        assertEquals(Arrays.asList("message 16", "CONNECTING", "CONNECTED", "state"), heard);
        // The ongoing notification carries this listener's tap intent.
        assertSame(tap, shadowOf(notifications).getNotification(OpenVPNService.NOTIFICATION_ID).contentIntent);

        heard.clear();
        screen.toggleVpn(false);
        assertFalse(vpn.connected);
        assertNull(vpn.session);
        assertNull(vpn.stats);
        assertEquals(Arrays.asList("message 0", "DISCONNECTED", "state"), heard);
        // DISCONNECTED cancels the notification, leaving none posted.
        assertEquals(0, shadowOf(notifications).size());

        screen.detachVpnService();
        // Once detached, toggleVpn reaches no service, so nothing connects.
        screen.toggleVpn(true);
        assertFalse(vpn.connected);
    }

    @Test
    public void stateGettersOfConnectedAndUnboundScreen() {
        MainActivity screen = launch(MainActivity.class);
        screen.toggleVpn(true);

        assertTrue(screen.isVpnConnected());
        assertSame(vpn.session, screen.getConnection());
        assertEquals(Arrays.asList(vpn.session), screen.getVpnInfo());
        assertSame(vpn.stats, screen.getVpnStatus());

        screen.detachVpnService();
        // After detaching, every getter gives false or null rather than a stale value.
        assertFalse(screen.isVpnConnected());
        assertNull(screen.getConnection());
        assertNull(screen.getVpnInfo());
        assertNull(screen.getVpnStatus());
    }

    @Test
    public void expiryDateFromEngineSeconds() {
        // getExpiryDate is compared with the default date-time format of the same instant,
        // 1893456000 seconds times 1000 milliseconds.
        System.setProperty("openvpn.app_expire", "1893456000");
        try {
            assertEquals(DateFormat.getDateTimeInstance().format(new Date(1893456000000L)), VpnActivity.getExpiryDate());
        } finally {
            // Cleared in finally so app_expire() returns 0 again; with it unset, getExpiryDate
            // gives null.
            System.clearProperty("openvpn.app_expire");
        }
        assertNull(VpnActivity.getExpiryDate());
    }

    @Test
    public void savedProfileLoadsAndBrokenOneGivesNull() throws Exception {
        MainActivity screen = launch(MainActivity.class);
        File profile = new File(screen.getFilesDir(), StringDecryptor.decrypt(-130369850699459L));
        String key = StringDecryptor.decrypt(-45342383140547L);

        // JsonDecryptor returns its text unchanged, so the plain JSON written here is what
        // getConfigArray parses.
        write(profile, new JSONObject().put(key, new JSONArray().put("one")).toString());
        assertEquals("one", screen.getConfigArray().getString(0));
        String profilePath = profile.getCanonicalPath();
        // /proc/self/fd lists this process's open descriptors, and none may point at the profile
        // once loading is done.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse("profile left open", profilePath.equals(fd.getCanonicalPath()));
        }

        write(profile, "{broken");
        // Malformed JSON makes both loadConfig and getConfigArray return null rather than throw.
        assertNull(screen.loadConfig());
        assertNull(screen.getConfigArray());
    }

    private static void write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    @Test
    public void confirmDialogRunsActionOnOk() {
        MainActivity screen = launch(MainActivity.class);
        boolean[] ran = {false};

        screen.showConfirmDialog("Title", "Message", () -> ran[0] = true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click listener runs on the main looper, so the looper is idled before
        // checking that the action ran.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran[0]);

        // A null title shows as empty, and a null action must not throw when OK is clicked.
        screen.showConfirmDialog(null, "Message", null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void filePickerOpensFolderAndReturnsPickedFile() throws Exception {
        // The picker starts in external storage, which is why sub/ is the first entry of its list.
        File folder = new File(Environment.getExternalStorageDirectory(), "sub");
        folder.mkdirs();
        File picked = new File(folder, "picked.ovpn");
        write(picked, "x");
        MainActivity screen = launch(MainActivity.class);

        // 7 comes back as the request code, and the string resource becomes the picker's title.
        screen.openFilePicker(7, R.string.ok);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(7, request.requestCode);

        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, request.intent).setup().get();
        assertEquals(app.getString(R.string.ok), dialog.getTitle().toString());
        ListView list = dialog.getListView();
        assertEquals("sub/", list.getItemAtPosition(0));
        // Clicking the folder reopens the list inside it, where the file is now the first entry.
        shadowOf(list).performItemClick(0);
        assertEquals("picked.ovpn", list.getItemAtPosition(0));
        // Clicking the file picks it and ends the picker with its path.
        shadowOf(list).performItemClick(0);

        assertTrue(dialog.isFinishing());
        assertEquals(FileDialog.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(picked.getAbsolutePath(), shadowOf(dialog).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
    }

    @Test
    public void injectorBindingSetsServiceAndListener() {
        MainActivity screen = launch(MainActivity.class);
        // The injector binding sets the static injectorService and makes the screen the service's
        // listener.
        assertSame(injector, VpnActivity.injectorService);
        assertSame(screen, injector.listener);

        // A disconnection clears the static field.
        screen.injectorConnection.onServiceDisconnected(null);
        assertNull(VpnActivity.injectorService);
    }
}

/*
 * Runs a signature comparison and a cascade of root checks when created, closing the activity on a
 * positive result, then offers helpers for binding to the VPN and injector services and reading
 * their state. The vpnConnection callback stores the bound OpenVPNService, registers the activity
 * as a state listener and then calls onServiceReady, so subclasses call bindVpnService first and
 * treat vpnService as null until that hook runs; detachVpnService undoes both steps.
 * injectorService is static, so all instances share one reference, and its listener is whichever
 * activity connected last. Config JSON comes from a private file, or from a built-in string when
 * the file is absent, and passes through JsonDecryptor before parsing.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import app.dev.rlb.akvipnet.R;

import com.scottyab.rootbeer.RootBeerNative;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import net.openvpn.openvpn.ClientAPI_OpenVPNClient;

import org.json.JSONArray;
import org.json.JSONObject;

import renz.javacodez.vpn.activities.FileDialog;
import renz.javacodez.vpn.service.InjectorService;
import renz.javacodez.vpn.service.OpenVPNService;

/**
 * Subclasses fill in the empty hooks onServiceReady, onStateChanged, onVpnMessage and onVpnEvent;
 * the base class only wires the services to them.
 */
public abstract class VpnActivity extends BaseActivity implements InjectorService.InjectorListener, OpenVPNService.VpnStateListener {

    /**
     * Static, so it outlives any one activity; assigned in injectorConnection and cleared to null
     * only when that connection reports a disconnect.
     */
    public static InjectorService injectorService;

    /**
     * Null until vpnConnection's onServiceConnected fires, and reset to null on disconnect or in
     * detachVpnService; every accessor below checks it before use.
     */
    public OpenVPNService vpnService = null;

    static
    {
        // Runs once, when the class is first loaded; the returned string is discarded.
        StringDecryptor.decrypt(-55031829360323L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() inside checkSC does not return from onCreate, so the root checks below still
        // run after a signature mismatch.
        checkSC();

        // Root detection: any positive check shows a message and closes the activity
        RootDetector detector = new RootDetector(this);
        // The checks are nested in else branches, so the first one that fires sets this flag and
        // skips every later check in the cascade.
        boolean isRooted = false;

        ArrayList<String> paths = new ArrayList<>(Arrays.asList(RootConstants.ROOT_PATHS));
        if (detector.checkPaths(paths))
        {
            isRooted = true;
        }
        else {
            // A fresh list, so the dangerous paths are checked on their own rather than together
            // with ROOT_PATHS.
            paths = new ArrayList<>();
            paths.addAll(Arrays.asList(RootConstants.DANGEROUS_PATHS));
            if (detector.checkPaths(paths))
            {
                isRooted = true;
            }
            else {
                if (detector.checkForBinary("su"))
                {
                    isRooted = true;
                }
                else {
                    // Property key mapped to the value that flags a debuggable or insecure build:
                    // ro.debuggable equal to 1 or ro.secure equal to 0.
                    Map<String, String> buildPropTest = new HashMap<>();
                    buildPropTest.put("ro.debuggable", "1");
                    buildPropTest.put("ro.secure", "0");

                    String[] props = null;
                    Process properties = null;
                    try
                    {
                        properties = Runtime.getRuntime().exec("getprop");
                        InputStream propsIS = properties.getInputStream();
                        if (propsIS != null)
                        {
                            // The \A delimiter matches only at the start of input, so next()
                            // returns the whole output as one token, which is then split into
                            // lines; empty output makes next() throw NoSuchElementException, which
                            // is caught and leaves props null.
                            try (Scanner propsScanner = new Scanner(propsIS).useDelimiter("\\A"))
                            {
                                props = propsScanner.next().split("\n");
                            }
                        }
                    }
                    catch (IOException | NoSuchElementException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // The getprop process is destroyed in finally whether reading succeeded or
                        // failed.
                        if (properties != null)
                        {
                            properties.destroy();
                        }
                    }

                    boolean buildPropResult = false;
                    if(props != null)
                    {
                        for (String line : props)
                        {
                            for (String key : buildPropTest.keySet())
                            {
                                // Plain substring tests: a line such as [ro.secure]: [0] contains
                                // the key ro.secure and the bracketed value [0], so it sets the
                                // flag.
                                if (line.contains(key))
                                {
                                    String check = "[" + buildPropTest.get(key) + "]";
                                    if (line.contains(check))
                                    {
                                        RootLog.info(key + " = " + check + " detected!");
                                        buildPropResult = true;
                                    }
                                }
                            }
                        }
                    }

                    if (buildPropResult){
                        isRooted = true;
                    }
                    else {
                        String[] mounts = null;
                        Process mtab = null;
                        try
                        {
                            // The mount output is read the same way as getprop: one token, split
                            // into lines, and the process destroyed in finally.
                            mtab = Runtime.getRuntime().exec("mount");
                            InputStream mountsIS = mtab.getInputStream();
                            if (mountsIS != null)
                            {
                                try (Scanner mountsScanner = new Scanner(mountsIS).useDelimiter("\\A"))
                                {
                                    mounts = mountsScanner.next().split("\n");
                                }
                            }
                        }
                        catch (IOException | NoSuchElementException e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            if (mtab != null)
                            {
                                mtab.destroy();
                            }
                        }

                        boolean mountsResult = false;
                        if(mounts != null)
                        {
                            int sdkVersion = Build.VERSION.SDK_INT;
                            for (String line : mounts)
                            {
                                String[] args = line.split(" ");
                                // Lines with too few space-separated fields for the API level are
                                // logged and skipped; above API 23 at least six fields are needed,
                                // at 23 and below at least four.
                                if((sdkVersion <= Build.VERSION_CODES.M && args.length < 4) || (sdkVersion > Build.VERSION_CODES.M && args.length < 6))
                                {
                                    RootLog.error("Error formatting mount line: " + line);
                                }
                                else
                                {
                                    String mountPoint, options;

                                    // Above API 23 a line like dev on /p type fs (ro,x) splits so
                                    // that args[2] is /p and args[5] is (ro,x); at 23 and below a
                                    // line like dev /p fs ro,x gives args[1] and args[3].
                                    if(sdkVersion > Build.VERSION_CODES.M)
                                    {
                                        mountPoint = args[2];
                                        options = args[5];
                                    }
                                    else
                                    {
                                        mountPoint = args[1];
                                        options = args[3];
                                    }

                                    for(String path : RootConstants.READ_ONLY_PATHS)
                                    {
                                        if(mountPoint.equalsIgnoreCase(path))
                                        {
                                            if(sdkVersion > Build.VERSION_CODES.M)
                                            {
                                                // Parentheses are stripped so (rw,x) splits into rw
                                                // and x, letting the exact rw comparison match.
                                                options = options.replace("(", "");
                                                options = options.replace(")", "");
                                            }
                                            String[] readOn = options.split(",");

                                            for(String on: readOn)
                                            {
                                                if(on.equalsIgnoreCase("rw"))
                                                {
                                                    RootLog.info(path + " path is mounted with rw permissions! " + line);
                                                    mountsResult = true;
                                                    // Leaves only the option loop; the remaining
                                                    // read-only paths and mount lines are still scanned,
                                                    // with the result already true.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (mountsResult){
                            isRooted = true;
                        }
                        else {
                            String tags = Build.TAGS;
                            // A build whose TAGS contain test-keys counts as rooted without
                            // running the detector's indicator check.
                            if ((tags != null && tags.contains("test-keys")) || detector.checkRootIndicators()) {
                                isRooted = true;
                            } else {
                                boolean nativeResult = false;
                                // A separate instance is used only to ask whether the native
                                // library loaded; if it did not, the error is logged and
                                // nativeResult stays false.
                                if (!new RootBeerNative().wasNativeLibraryLoaded())
                                {
                                    RootLog.error("We could not load the native library to test for root");
                                }
                                else
                                {
                                    String[] nativePaths = RootConstants.getBinaryPaths();
                                    String[] allsupath = new String[nativePaths.length];

                                    for (int i = 0; i < allsupath.length; i++)
                                    {
                                        // Concatenation adds no separator, so a path entry /a/
                                        // yields /a/su; each entry must already end with a slash.
                                        allsupath[i] = nativePaths[i] + "su";
                                    }

                                    RootBeerNative rootedNative = new RootBeerNative();
                                    try
                                    {
                                        rootedNative.setLogDebugMessages(true);
                                        // Any positive count from the native check counts as root;
                                        // an UnsatisfiedLinkError is swallowed and leaves
                                        // nativeResult false.
                                        if (rootedNative.checkForRoot(allsupath) > 0)
                                        {
                                            nativeResult = true;
                                        }
                                    }
                                    catch (UnsatisfiedLinkError e)
                                    {
                                    }
                                }

                                if(nativeResult || detector.checkForBinary("magisk")){
                                    isRooted = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Indicators and magisk are checked again here even when the cascade found nothing, and
        // busybox is checked only here, so busybox alone closes the activity.
        if(isRooted || detector.checkRootIndicators() || detector.checkForBinary("magisk") || detector.checkForBinary("busybox"))
        {
            // Shows the message in a long Toast; finish() then closes the activity.
            showToast(StringDecryptor.decrypt(-130541649391299L));
            finish();
        }
    }

    // Closes the activity when the APK is not signed with the expected certificate
    @SuppressLint("PackageManagerGetSignatures")
    private void checkSC()
    {
        // Any exception, such as a failed package lookup, is swallowed, so a lookup failure leaves
        // the activity open.
        try
        {
            StringBuilder builder = new StringBuilder();
            PackageManager pm = getPackageManager();
            String packageName = getPackageName();
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo = pm.getPackageInfo(packageName,flags);
            Signature[] signatures = packageInfo.signatures;

            // Each signature's hex character string is appended in array order, so more than one
            // signer produces a longer string that cannot equal the single literal.
            for (Signature signature : signatures)
            {
                builder.append(signature.toCharsString());
            }

            // Exact, case-sensitive comparison of the joined string; any difference calls
            // finish(), which only schedules closing.
            if(!builder.toString().equals("3082039830820280a00302010202047ee941e1300d06092a864886f70d010105050030818c310b30090603550406130255533116301406035504080c0d556e69746564205374617465733113301106035504070c0a43616c69666f726e69613116301406035504090c0d4d6f756e7461696e205669657731143012060355040a0c0b476f6f676c6520496e632e3110300e060355040b0c07416e64726f69643110300e06035504030c07416e64726f69643020170d3231313030373039323635315a180f32303531313132393039323635315a30818c310b30090603550406130255533116301406035504080c0d556e69746564205374617465733113301106035504070c0a43616c69666f726e69613116301406035504090c0d4d6f756e7461696e205669657731143012060355040a0c0b476f6f676c6520496e632e3110300e060355040b0c07416e64726f69643110300e06035504030c07416e64726f696430820122300d06092a864886f70d01010105000382010f003082010a0282010100a0613be6bcb6d54aa62e25e3e023c00fbae69a409ee2c1b61e88490de15d90560623c6f33e492ed245246b8441529659e0c811752fba96014021b3807da11a773ca3799fac2e9211f2f7a4c69183198c2b89e32cb3333de58abb98357dbdc606b6f26437970cc5ccc03b9b05b052ae6d3ae1c28d94956e55381f852f5640c63c2d6bee2216b7c1803af3237f68e1fe1e78d9f6f25e11cf83d6b6076ec485760358ae072dd6602d971f8c6c4d611b5b9cc87a029e025a487eb66f2751fedd5dc30849a72fbf11d9ff4ba27295f4592287dfb965fae542ccb5769579b9a6947e2991321e8fbdbe14d200401b30ae1bb11b64aec56208fd90837efd5ea9cf4449270203010001300d06092a864886f70d01010505000382010100776bb34e11b65b4d39d565b75ba78958cd91ee34928423057f4259c5ab4de04d5b224e910008cc04e73e6af51616781e6eae61ea34e1b4cfca2fa47eee2e81a73eb949fdf898d1e7fa319b455ba0a2b7701338238ad4c9a8b49e31725f22bdec61227b8a5e1fa4165796b445aca2c24b4545b09bc57f2cb7a8b54c8b0919c194c617d6884ca3e6117c5d5a0d896eab7f27f62289a3f7e73dc4836c1f146fd5e3d1ae312ad1f3c24c607f8ddc409684b30efed5a1531e4e44bec376be51b78c1fc51fd625a1017ea9dfaa034d74dd97e95e87d4a010e720895ece4a47ac853a7bb8bd1e02910191258cc49b9a73f962becdcf6f2993c92cd81f9da3d10ec32894"))
                finish();
        }
        catch (Exception ignored) {}
    }

    /**
     * Final and empty, so subclasses cannot override it.
     */
    public final void onInit()
    {
    }

    public void bindVpnService()
    {
        // BIND_AUTO_CREATE creates the service if it is not running, and BIND_IMPORTANT raises its
        // priority while this activity is bound.
        bindService(new Intent(this, OpenVPNService.class).setAction(StringDecryptor.decrypt(-45149109612227L)), vpnConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    }

    public ServiceConnection vpnConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // Assumes the binder is an OpenVPNService.VpnBinder; any other binder type throws
            // ClassCastException here.
            vpnService = ((OpenVPNService.VpnBinder) iBinder).getService();
            Log.d(StringDecryptor.decrypt(-131366283112131L), StringDecryptor.decrypt(-131151534747331L) + vpnService.toString());

            // The listener is registered before onServiceReady, so the subclass hook runs with
            // state callbacks already in place.
            vpnService.addVpnStateListener(VpnActivity.this);

            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.d(StringDecryptor.decrypt(-131022685728451L), StringDecryptor.decrypt(-131082815270595L));
            // Only the local reference is cleared; unlike detachVpnService, this path neither
            // removes the listener nor unbinds.
            vpnService = null;
        }
    };

    public ServiceConnection injectorConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            injectorService = ((InjectorService.InjectorBinder) iBinder).getService();
            // Replaces any listener set earlier, so only the most recently connected activity
            // receives injector callbacks.
            injectorService.listener = VpnActivity.this;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            injectorService = null;
        }
    };

    public void onServiceReady()
    {

    }

    /**
     * Guarded on vpnService, so calling it before binding or a second time does nothing; otherwise
     * it removes this listener, logs how many remain, and unbinds.
     */
    public void detachVpnService()
    {
        Log.d(StringDecryptor.decrypt(-45041735429827L), StringDecryptor.decrypt(-44826987065027L));
        if (vpnService != null)
        {
            vpnService.vpnStateListeners.remove(this);
            Log.d(StringDecryptor.decrypt(-12391394045635L), String.format(StringDecryptor.decrypt(-12464408489667L), vpnService.vpnStateListeners.size()));

            unbindService(vpnConnection);
            vpnService = null;
        }
    }

    public void startVpnService(boolean legacy)
    {
        Log.d(StringDecryptor.decrypt(-60031171292867L), StringDecryptor.decrypt(-59885142404803L));
        // startService starts the service independently of any binding, so it keeps running after
        // unbind; legacy travels as a boolean extra.
        startService(new Intent(this, OpenVPNService.class)
                .setAction(StringDecryptor.decrypt(-60065531031235L))
                .putExtra(StringDecryptor.decrypt(-59932387045059L), legacy));
    }

    public OpenVPNService.VpnInfo getVpnInfo()
    {
        // Null while unbound; otherwise the service's session list as returned.
        return vpnService != null ? vpnService.getSessions() : null;
    }

    /**
     * Prefers the service's current session, falls back to the first entry of getSessions, and
     * returns null when unbound or when the list is empty.
     */
    public OpenVPNService.VpnSession getConnection()
    {
        if (vpnService != null)
        {
            if (vpnService.session != null)
            {
                return vpnService.session;
            }

            OpenVPNService.VpnInfo sessions = vpnService.getSessions();
            if (sessions.size() >= 1)
            {
                return sessions.get(0);
            }
        }

        return null;
    }

    public ConnectionStats getVpnStatus()
    {
        return vpnService != null ? vpnService.stats : null;
    }

    public void toggleVpn(boolean toggle)
    {
        // Does nothing while unbound; true sends CONNECT, false sends DISCONNECT.
        if (vpnService != null)
        {
            // The second argument is a fixed string from StringDecryptor, and this activity is
            // passed as the last argument.
            vpnService.sendMessage(toggle ? OpenVPNService.CONNECT : OpenVPNService.DISCONNECT, StringDecryptor.decrypt(-11751443918531L), null, null, this);
        }
    }

    public boolean isVpnConnected()
    {
        return (vpnService != null && vpnService.connected);
    }

    /**
     * The file lives in the app's private files directory; when it exists its contents are
     * decrypted and parsed, and only when it is absent is the built-in string used. Any failure,
     * including a present but unparsable file, returns null instead of falling back.
     */
    public JSONObject loadConfig()
    {
        File profile = new File(getFilesDir(), StringDecryptor.decrypt(-130369850699459L));
        try
        {
            if (profile.exists())
            {
                try (InputStream profileIS = new FileInputStream(profile))
                {
                    String config = readStream(profileIS);
                    config = JsonDecryptor.decrypt(config);
                    return new JSONObject(config);
                }
            }
            else
            {
                String assets = JsonDecryptor.decrypt(StringDecryptor.decrypt(-130180872138435L));
                return new JSONObject(assets);
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public PendingIntent getNotificationIntent(int id)
    {
        return null;
    }

    /**
     * If loadConfig returns null, the NullPointerException is caught like a missing key, so
     * callers get null in both cases.
     */
    public JSONArray getConfigArray()
    {
        try
        {
            return loadConfig().getJSONArray(StringDecryptor.decrypt(-45342383140547L));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * A null title keeps the builder's default title, and a null action makes OK only dismiss; no
     * negative button is added here.
     */
    public void showConfirmDialog(String title, String msg, final Runnable action)
    {
        AppAlertDialog.DialogBuilder builder = new AppAlertDialog.DialogBuilder(this);
        builder.params.message = msg;
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                if (action != null)
                {
                    action.run();
                }
            }
        });

        if (title != null)
        {
            builder.params.title = title;
        }

        builder.show();
    }

    public static String getExpiryDate()
    {
        int exp = ClientAPI_OpenVPNClient.app_expire();
        // app_expire returns seconds; multiplying by 1000L promotes to long, so exp of
        // 2,000,000,000 gives 2,000,000,000,000 ms instead of overflowing int. Zero or negative
        // means no expiry and yields null.
        Date expire = (exp > 0 ? new Date(1000L * exp) : null);

        // Formatted with the default locale's date-time style, so the text varies by device
        // settings.
        return (expire != null ? DateFormat.getDateTimeInstance().format(expire) : null);
    }

    /**
     * Reads in 1024-char chunks using the platform default charset; an exception stops reading and
     * returns whatever was collected so far. The stream is closed by the caller, as loadConfig
     * does with try-with-resources.
     */
    public String readStream(InputStream is)
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            char[] buffer = new char[1024];
            int read;
            // read returns -1 at end of input; the loop stops there, having appended only the
            // count of chars actually read each pass.
            while ((read = reader.read(buffer, 0, buffer.length)) > 0)
            {
                sb.append(buffer, 0, read);
            }
        }
        catch (Exception e)
        {
        }
        return sb.toString();
    }

    @Override
    public void onStateChanged()
    {

    }

    @Override
    public void onVpnMessage(OpenVPNService.VpnMessage msg)
    {

    }

    @Override
    public void onVpnEvent(OpenVPNService.VpnEvent event)
    {

    }

    public String getStringResource(int id)
    {
        return getResources().getString(id);
    }

    public void openFilePicker(int title, int message)
    {
        // The external storage root is passed as the starting directory; the other extras are a
        // boolean, an int and a boolean under fixed keys, plus the resolved message text.
        Intent dialog = new Intent(this, FileDialog.class)
                .putExtra(StringDecryptor.decrypt(-57638874508995L), Environment.getExternalStorageDirectory().getAbsolutePath())
                .putExtra(StringDecryptor.decrypt(-57660349345475L), false)
                .putExtra(StringDecryptor.decrypt(-57458485882563L), 1)
                .putExtra(StringDecryptor.decrypt(-57531500326595L), false)
                .putExtra(StringDecryptor.decrypt(-57359701634755L), getStringResource(message));

        // The title resource id doubles as the request code, so onActivityResult receives the same
        // int back to tell pickers apart.
        startActivityForResult(dialog, title);
    }

    public void showToast(String message)
    {
        // LENGTH_LONG keeps the message visible after finish(), as the root check relies on.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}

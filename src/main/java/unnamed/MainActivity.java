package unnamed;

import android.content.Intent;
import android.os.Bundle;

import renz.javacodez.vpn.service.InjectorService;

/**
 * The launcher screen: binds the VPN service and the injector, and detaches both when destroyed.
 */
public class MainActivity extends VpnActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindVpnService();
        bindService(new Intent(this, InjectorService.class), injectorConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        detachVpnService();
        unbindService(injectorConnection);

        super.onDestroy();
    }
}

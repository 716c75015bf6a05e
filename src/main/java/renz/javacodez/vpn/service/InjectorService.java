/*
 * Bound service whose onBind returns a new InjectorBinder on each call. A bound client can then
 * reach the service object itself and set its public listener field.
 */
package renz.javacodez.vpn.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service whose listener is the screen that bound it last.
 */
public class InjectorService extends Service {

    public InjectorListener listener;

    public interface InjectorListener {
        void onInit();
    }

    public class InjectorBinder extends Binder {
        public InjectorService getService() {
            return InjectorService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new InjectorBinder();
    }
}

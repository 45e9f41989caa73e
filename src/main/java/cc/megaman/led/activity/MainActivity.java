/*
 * Hosts the app's fragments and ties the bulb manager to the BLE service for as long as this
 * activity lives. On create it clears the controlled group, adds the tab fragment once, resets
 * every stored bulb's state and binds the service. The connection callback hands the service to
 * LightBulbManager, and onDestroy unbinds through the same manager.
 */
package cc.megaman.led.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import cc.megaman.led.R;
import cc.megaman.led.database.LightBulb;
import cc.megaman.led.fragment.MainBaseFragment;
import cc.megaman.led.fragment.TabFragment;
import cc.megaman.led.model.Model;
import cc.megaman.led.service.LightBulbManager;

import hk.teldato.ble.ILBLEManagerFullBinder;
import hk.teldato.ble.ILBLEManagerService;

public class MainActivity extends BaseActivity {

    private static final String TAG_TAB_FRAGMENT = "tabfragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Model.getInstance().currentControllingGroup.set(this, -1L);

        // On recreation the fragment manager has already restored the tagged tab fragment, so
        // adding it again would stack a duplicate.
        if (getFragmentManager().findFragmentByTag(TAG_TAB_FRAGMENT) == null)
            getFragmentManager().beginTransaction().replace(R.id.container, new TabFragment(), TAG_TAB_FRAGMENT).commit();

        for (LightBulb lightBulb : LightBulb.getAll())
            lightBulb.resetState();
        // The application context, not the activity, so it outlives this activity.
        LightBulbManager.getInstance().context = getApplicationContext();
        Intent bleIntent = new Intent(this, ILBLEManagerService.class);
        bindService(bleIntent, connection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LightBulbManager.getInstance().bindILBLEManager(((ILBLEManagerFullBinder) service).getService());
        }
    };

    public void replaceWithFragment(MainBaseFragment fragment) {
        // Named on the back stack, so back returns to the previous fragment.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(fragment.toString()).commit();
    }

    @Override
    protected void onDestroy() {
        LightBulbManager.getInstance().unbindILBLEManager(this, connection);
        super.onDestroy();
    }
}

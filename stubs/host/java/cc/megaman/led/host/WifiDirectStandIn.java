package cc.megaman.led.host;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.content.Intent;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Stand-in for Android's Wi-Fi Direct stack, registered in robolectric.properties in place of
 * Robolectric's own shadow, which lacks peer discovery. It finds the peers that a run puts in
 * range, and forms a group when the app connects to one of them or one of them connects to the
 * app; the group owner is found at this machine's loopback address.
 */
@Implements(WifiP2pManager.class)
public class WifiDirectStandIn extends ShadowWifiP2pManager {

    private static final List<WifiP2pDevice> peers = new CopyOnWriteArrayList<>();
    private static volatile WifiP2pInfo group = new WifiP2pInfo();
    private static volatile boolean discovering;

    public static void addPeer(WifiP2pDevice peer) {
        peers.add(peer);
    }

    public static boolean isDiscovering() {
        return discovering;
    }

    /**
     * The group forms, with the app as its owner or as a member, and the system says so.
     */
    public static void formGroup(boolean appIsOwner) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = appIsOwner;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        group = info;
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // No WIFI_P2P_DISCOVERY_CHANGED_ACTION broadcast here, unlike Android.
        discovering = true;
        post(listener::onSuccess);
        if (!peers.isEmpty()) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        }
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
        post(() -> listener.onPeersAvailable(list));
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        discovering = false;
        if (listener != null) {
            post(listener::onSuccess);
        }
    }

    /**
     * A peer in range takes the request; asking with the highest intent, 15, makes the app the
     * group owner.
     */
    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        for (WifiP2pDevice peer : peers) {
            if (peer.deviceAddress.equals(config.deviceAddress)) {
                super.connect(channel, config, listener);
                // The group forms at once; on Android, success only means the request was sent,
                // and the group forms later or not at all.
                formGroup(config.groupOwnerIntent == 15);
                return;
            }
        }
        post(() -> listener.onFailure(WifiP2pManager.ERROR));
    }

    @Implementation
    @Override
    protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
        WifiP2pInfo info = group;
        post(() -> listener.onConnectionInfoAvailable(info));
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        peers.clear();
        group = new WifiP2pInfo();
        discovering = false;
    }
}

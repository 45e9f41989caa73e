/*
 * Sends a zip of the app's database tables to a nearby device over Wi-Fi Direct. startExport
 * registers a broadcast receiver and starts peer discovery, and peer-change broadcasts are turned
 * into Importer entries for the ExportListener. exportToImporter connects to one peer and asks to
 * be group owner. When a connection broadcast reports a formed group, the receiver opens or joins
 * a socket through WifiP2pHelper, and an ExportTask builds the zip and streams it on a thread
 * pool. The state field moves from STOPPED to DISCOVERING to EXPORTING, and stopExport returns it
 * to STOPPED and releases the receiver, sockets, temp files and listener.
 */
package cc.megaman.led.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cc.megaman.led.database.LBGroup;
import cc.megaman.led.database.LightBulb;
import cc.megaman.led.database.LightBulbGroup;
import cc.megaman.led.database.Scene;
import cc.megaman.led.database.SceneSetting;
import cc.megaman.led.database.Setting;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import hk.teldato.util.DatabaseJsonizer;
import hk.teldato.util.ZipHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExportManager {
    /**
     * Tables written by exportCurrentDatabaseToZip, each turned into one JSON file inside the zip,
     * in this order.
     */
    public static final Class exportingClass[] = {
            LBGroup.class,
            LightBulb.class,
            LightBulbGroup.class,
            Scene.class,
            SceneSetting.class,
            Setting.class,
            };
    private static final String TAG = "ExportManager";
    private static final int STATE_DISCOVERING = 1;
    private static final int STATE_EXPORTING = 2;
    private static final int STATE_STOPPED = 3;
    /**
     * Replaced by a new empty list on each startExport; only discoverService appends to it, while
     * the peer-change callback builds and reports its own separate list.
     */
    List<Importer> importerList = Lists.newArrayList();
    ExportListener exportListener;
    Context context;
    BroadcastReceiver broadcastReceiver;
    WifiP2pManager manager;
    WifiP2pManager.Channel channel;
    WifiP2pDnsSdServiceRequest serviceRequest;
    /**
     * Starts as STOPPED so the first startExport passes its state check; exportToImporter acts
     * only in DISCOVERING and the connection handler only in EXPORTING.
     */
    int state = STATE_STOPPED;
    Importer currentImporter;
    File tempDir;
    File exportTempFile;
    ExportTask currentExportTask;
    ServerSocket serverSocket;

    /**
     * Writes each table in exportingClass as JSON into a temp_megaman folder under dir, then zips
     * that folder to dir/zipName. An existing folder is reused. An IOException on one table is
     * printed and that table is skipped, but zipping is still attempted, so the zip can lack
     * tables.
     */
    public static void exportCurrentDatabaseToZip(File dir, String zipName) {
        File fileDir = new File(dir, "temp_megaman");
        fileDir.mkdir();

        File file;
        DatabaseJsonizer databaseJsonizer = new DatabaseJsonizer();
        for (Class c : exportingClass) {
            String jsonObject = databaseJsonizer.jsonizeClass(c);
            // The file name is taken from the JSON text itself through nameForJsonObject, not from
            // the class.
            file = new File(fileDir, DatabaseJsonizer.nameForJsonObject(jsonObject));
            try {
                // Any file left from an earlier export is deleted and created again before the
                // JSON is written.
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                Files.write(jsonObject, file, Charset.defaultCharset());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            ZipHelper.zip(fileDir.getAbsolutePath(), dir+"/"+zipName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*******************************
     * Public Method
     ******************************/
    public void startExport(Context context, ExportListener exportListener) {
        // Throws IllegalStateException unless the manager is stopped, so a running export must go
        // through stopExport before another starts.
        Preconditions.checkState(state == STATE_STOPPED);
        state = STATE_DISCOVERING;
        this.context = Preconditions.checkNotNull(context);
        this.exportListener = Preconditions.checkNotNull(exportListener);
        // The receiver is registered before discovery starts, so the peer-change broadcasts that
        // discovery produces are caught.
        initWifiP2p();
        importerList = new ArrayList<>();
        findImporters();
    }

    /**
     * Runs from ExportTask.doInBackground, so the zip is built on a worker thread only after a
     * socket exists. It produces cacheDir/temp/temp.zip beside cacheDir/temp/temp_megaman holding
     * the table files.
     */
    private void prepareExportFile() {
        tempDir = new File(context.getCacheDir(), "temp");
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }
        String zipName = "temp.zip";
        exportTempFile = new File(tempDir, zipName);
        exportCurrentDatabaseToZip(tempDir, zipName);
    }

    private void cleanupExportFile() {
        // tempDir stays null until prepareExportFile has run, so an export stopped before a
        // transfer has nothing to delete.
        if (tempDir != null) {
            // The temp folder is emptied first because File.delete() does not remove a folder that
            // still has files in it. The same goes for the temp_megaman folder of tables inside it.
            for (File file : tempDir.listFiles()) {
                if (file.isDirectory()) {
                    for (File table : file.listFiles()) {
                        table.delete();
                    }
                }
                file.delete();
            }
            tempDir.delete();
        }
    }

    private void initWifiP2p() {
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel uses the main looper, so WifiP2pManager callbacks such as requestPeers and
        // requestConnectionInfo answers run on the main thread.
        channel = manager.initialize(context, Looper.getMainLooper(), null);
        broadcastReceiver = new WifiDirectBroadcastReceiver();
        context.registerReceiver(broadcastReceiver, WifiP2pHelper.intentFilter());
    }

    /**
     * A successful start is ignored because peers arrive later through
     * WIFI_P2P_PEERS_CHANGED_ACTION in the receiver. A failure is only reported through onFailed,
     * and the state stays DISCOVERING.
     */
    private void findImporters() {
        manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                if (exportListener != null) {
                    exportListener.onFailed(ExportManager.this);
                }
            }
        });
    }

    /**
     * Looks for DNS-SD services. A TXT record from the domain "_test._megaman._tcp.local." becomes
     * an Importer when its dbVersion equals the integer AA_DB_VERSION in the app's manifest
     * meta-data.
     */
    private void discoverService() {
/**
 * Register listeners for DNS-SD services. These are callbacks invoked
 * by the system when a service is actually discovered.
 */

        WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
            @Override
            /* Callback includes:
             * fullDomain: full domain name: e.g "printer._ipp._tcp.local."
     * record: TXT record dta as a map of key/value pairs.
     * device: The device running the advertised service.
     */

            public void onDnsSdTxtRecordAvailable(
                    String fullDomain, Map record, WifiP2pDevice device) {
                Log.d(TAG, "service finded"+ fullDomain);
                if (fullDomain.equals("_test._megaman._tcp.local.")) {
                    Log.d(TAG, "DnsSdTxtRecord available -" + record.toString());
                    // The comparison is on strings. A record dbVersion of "3" matches meta-data 3.
                    // If the meta-data lacks the key, Bundle.getInt returns 0, so only "0" would
                    // match.
                    String dbVersion = (String)record.get("dbVersion");
                    if (dbVersion != null) {
                        try {
                            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                                    context.getPackageName(), PackageManager.GET_META_DATA);
                            if (appInfo.metaData != null) {
                                // Database version from the manifest metadata
                                int mydbVersion = appInfo.metaData.getInt("AA_DB_VERSION");
                                if (dbVersion.equals(Integer.toString(mydbVersion))) {
                                    Log.d(TAG, "find matched device");
                                    Importer importer = new Importer(device.deviceAddress, device.deviceName);
                                    // There is no duplicate check, so a device whose record
                                    // arrives twice is added twice. The whole accumulated list is
                                    // sent to the listener on every match.
                                    importerList.add(importer);
                                    if (exportListener != null) {
                                        exportListener.onImportersUpdate(ExportManager.this, importerList);
                                    }
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                    }
                }
            }
        };

        WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener() {
            @Override
            public void onDnsSdServiceAvailable(String instanceName, String registrationType,
                                                WifiP2pDevice srcDevice) {
                Log.d(TAG, "onBonjourServiceAvailable " + instanceName);
            }
        };

        // The response listeners are set before the service request is added and discovery is
        // started, so any records found are delivered to them.
        manager.setDnsSdResponseListeners(channel, servListener, txtListener);

        serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
        manager.addServiceRequest(channel, serviceRequest,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "add service request succeed");
                    }

                    @Override
                    public void onFailure(int code) {
                    }
                });

        manager.discoverServices(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "discover service succeed");
            }

            @Override
            public void onFailure(int code) {
                Log.d(TAG, "fail!"+code);

                if (code == WifiP2pManager.P2P_UNSUPPORTED) {
                    Log.d(TAG, "P2P isn't supported on this device.");
                }
            }
        });
    }

    private void stopFindingImporters() {
        // A null listener means the result of stopping discovery is not reported.
        manager.stopPeerDiscovery(channel, null);
    }

    /**
     * Does nothing unless discovery is running, so a second call during an export is ignored. A
     * successful connect only means the request was accepted. The actual connection arrives later
     * as WIFI_P2P_CONNECTION_CHANGED_ACTION, which the receiver follows up only because the state
     * is now EXPORTING.
     */
    public void exportToImporter(Importer importer) {
        if (state == STATE_DISCOVERING) {
            state = STATE_EXPORTING;
            currentImporter = importer;
            WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = importer.deviceAddress;
            // With the highest group-owner intent, this device asks to become the group owner and
            // open the server socket.
            config.groupOwnerIntent = WifiP2pConfig.GROUP_OWNER_INTENT_MAX;
            // Push-button WPS setup, so no PIN is exchanged.
            config.wps.setup = WpsInfo.PBC;
            manager.connect(channel, config, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "WifiP2pManager.ActionListener onSuccess");
                }

                @Override
                public void onFailure(int reason) {
                    Log.d(TAG, "WifiP2pManager.ActionListener onFailure reason: " + reason);
                    if (exportListener != null) {
                        exportListener.onFailed(ExportManager.this);
                    }
                }
            });
        }
    }

    public void stopExport() {
        stopExport(true);
    }

    /**
     * Does nothing when already stopped, so repeated calls have no further effect. ExportTask
     * passes false so the Wi-Fi Direct group is kept after a finished transfer. The public
     * no-argument form passes true, which removes the group.
     */
    public void stopExport(boolean shouldRemoveGroup) {
        Log.d(TAG, "stopExport");
        if (state != STATE_STOPPED) {
            state = STATE_STOPPED;
            if (shouldRemoveGroup) {
                manager.removeGroup(channel, null);
            }
            stopFindingImporters();
            // The server socket is closed on its own thread. Closing it makes any thread waiting
            // in accept on it fail with a SocketException.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (serverSocket != null && !serverSocket.isClosed()) {
                        try {
                            serverSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            // Unregistering must happen before context is set to null two lines below.
            context.unregisterReceiver(broadcastReceiver);
            cleanupExportFile();
            context = null;
            broadcastReceiver = null;
            manager = null;
            // cancel(true) interrupts the task and makes isCancelled true, which ends the copy
            // loop in doInBackground. onCancelled then runs instead of onPostExecute, so the
            // listener is not told.
            if (currentExportTask != null && !currentExportTask.getStatus().equals(AsyncTask.Status.FINISHED) ) {
                currentExportTask.cancel(true);
            }
            currentExportTask = null;
            exportListener = null;

        }

    }

    /*******************************
     * Inner Class
     ******************************/
    private class WifiDirectBroadcastReceiver extends BroadcastReceiver {
        /**
         * A new receiver is created on each startExport, so this flag allows socket setup once per
         * export even if connection broadcasts repeat.
         */
        boolean hasPeerConnected = false;

        private void onPeerConnected(WifiP2pInfo info) {
            Log.d(TAG, "onPeerConnected: hasPeerConnected: " + hasPeerConnected + " isGroupOwner: " + info.isGroupOwner);
            if (!hasPeerConnected) {
                hasPeerConnected = true;
                WifiP2pHelper.SocketListener socketListener = new WifiP2pHelper.SocketListener() {
                    @Override
                    public void onSocketEstablished(Socket socket) {
                        currentExportTask = new ExportTask(socket);
                        currentExportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onTimeout() {
                        if (exportListener != null) {
                            exportListener.onFailed(ExportManager.this);
                        }
                    }
                };
                // As group owner this device listens on WifiP2pHelper.port. Otherwise it connects
                // to the owner described by info. Either way, socketListener receives the socket
                // and starts the ExportTask.
                if (info.isGroupOwner) {
                    try {
                        serverSocket = new ServerSocket(WifiP2pHelper.port);
                        WifiP2pHelper.GroupOwnerTask groupOwnerTask = new WifiP2pHelper.GroupOwnerTask(serverSocket, socketListener);
                        groupOwnerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (IOException e) {
                        e.printStackTrace();
                        exportListener.onFailed(ExportManager.this);
                    }
                } else {
                    WifiP2pHelper.GroupMemberTask groupMemberTask = new WifiP2pHelper.GroupMemberTask(info, socketListener);
                    groupMemberTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: action: " + action);

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {

                // Check to see if Wi-Fi is enabled and notify appropriate activity
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    exportListener.onFailed(ExportManager.this);
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {

                // Call WifiP2pManager.requestPeers() to get a list of current peers

                manager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peers) {
                        // Each peer-change broadcast rebuilds the importer list from scratch. The
                        // new list replaces the one the listener saw before and is not merged into
                        // the importerList field.
                        ArrayList<WifiP2pDevice> wifiP2pDevices = Lists.newArrayList(peers.getDeviceList());
                        List<Importer> importerList = Lists.newArrayList();
                        // Only available peers are offered as importers
                        for (WifiP2pDevice device : wifiP2pDevices) {
                            // Peers that are connected, invited, failed or unavailable are left
                            // out.
                            if (device.status == WifiP2pDevice.AVAILABLE) {
                                Importer importer = new Importer(device.deviceAddress, device.deviceName);
                                importerList.add(importer);
                            }
                        }
                        if (exportListener != null) {
                            exportListener.onImportersUpdate(ExportManager.this, importerList);
                        }
                    }
                });
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

                // Respond to new connection or disconnections
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                // Check to see if Wi-Fi is connected and if so do something
                if (networkInfo.isConnected() && state == STATE_EXPORTING) {
                    Log.d(TAG, "WIFI p2p connected");
                    // Here state is the field again. The connection info arrives asynchronously on
                    // the main looper, and the state is checked again in the callback because the
                    // export may have stopped in between.
                    manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
                        @Override
                        public void onConnectionInfoAvailable(WifiP2pInfo info) {
                            // Nothing is opened once the export has stopped.
                            if (info.groupFormed && state == STATE_EXPORTING) {
                                onPeerConnected(info);
                            } else {
                                // A connection without a formed group during an export counts as a
                                // failure.
                                if (state == STATE_EXPORTING && exportListener != null) {
                                    exportListener.onFailed(ExportManager.this);
                                }
                            }

                        }
                    });
                } else {
                    // Also reached for connections that arrive while not exporting, such as during
                    // discovery; those are only logged.
                    Log.d(TAG, "WIFI p2p disconnected " + state);
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {

            }
        }
    }

    /**
     * Runs the transfer on the thread pool. doInBackground builds the zip and copies it to the
     * socket, then onPostExecute reports the result and stops the export without removing the
     * group. If the task is cancelled, onCancelled closes the socket instead.
     */
    private class ExportTask extends AsyncTask<Void, Void, Integer> {
        Socket socket;
        Handler handler;

        private ExportTask(Socket socket) {
            Log.d(TAG, "ExportTask constructor socket: " + socket);
            this.socket = socket;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (exportListener != null) {
                // 0 means the whole file was written and flushed; 1, the starting value, means an
                // IOException occurred.
                if (result == 0) {
                    exportListener.onFinished(ExportManager.this);
                } else {
                    exportListener.onFailed(ExportManager.this);
                }
            }
            // stopExport clears exportListener after the callback above, so a finished task
            // reports to the listener only once.
            stopExport(false);
        }

        @Override
        protected void onCancelled(Integer result) {
            super.onCancelled(result);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The close happens on a separate thread because onCancelled runs on the
                        // main thread.
                        if (socket != null && !socket.isClosed()) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Log.d(TAG, "ExportTask doInBackground");
            // The zip is built only now, so it reflects the database at transfer time rather than
            // when the export started.
            prepareExportFile();

            OutputStream outputStream = null;
            InputStream inputStream = null;
            int result = 1;
            try {
                outputStream = socket.getOutputStream();
                inputStream = new FileInputStream(exportTempFile);

                // The chunk size follows the socket's send buffer. With 65536 bytes, a 150000-byte
                // zip is read in pieces of at most 65536 bytes, for example 65536, 65536 and
                // 18928.
                byte[] buf = new byte[socket.getSendBufferSize()];
                int len;
                int totalLen = 0;
                // Cancellation is checked before each read, so a cancel stops the copy after the
                // chunk in progress.
                while (!isCancelled() && (len = inputStream.read(buf)) != -1) {
                    Log.d(TAG, "ExportTask about to outputStream.write len: " + len);
                    outputStream.write(buf, 0, len);
                    totalLen += len;
                }
                Log.d(TAG, "ExportTask outputStream written len: " + totalLen);
                outputStream.flush();
                // Set whether the loop ended at end of file or through cancellation. A cancelled
                // task goes to onCancelled, so the value is not reported in that case.
                result = 0;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (socket != null && socket.isConnected()) {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }
    }

    /**
     * A peer offered to the user. exportToImporter connects using deviceAddress, and name is the
     * device's Wi-Fi Direct name. The private constructor means only ExportManager creates these.
     */
    public static class Importer {
        public String deviceAddress;
        public String name;
        private Importer(String deviceAddress, String deviceName) {
            this.deviceAddress = deviceAddress;
            this.name = deviceName;
        }
    }

    /**
     * onFailed is raised from discovery, connection, socket setup and transfer failures. Only
     * after a transfer does stopExport follow on its own; otherwise the state is left as it was.
     */
    public interface ExportListener {
        void onImportersUpdate(ExportManager exportManager, List<Importer> importers);
        void onFailed(ExportManager exportManager);
        void onFinished(ExportManager exportManager);
    }
}

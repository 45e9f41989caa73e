/*
 * Receives a zipped database export from another device over Wi-Fi Direct and replaces the local
 * ActiveAndroid tables with it. startImport registers a broadcast receiver and starts peer
 * discovery. When a connection forms while discovering, the receiver opens a socket through
 * WifiP2pHelper, as group owner or as group member, and ImportTask streams the incoming bytes into
 * a zip file in the cache directory. The zip is unpacked and each file is parsed as one table into
 * fullTable. endImport then deletes the current rows, saves the parsed ones and resolves their
 * relationships in the background, while the state field gates each step and ImportListener
 * reports progress and failure.
 */
package cc.megaman.led.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import cc.megaman.led.database.LBGroup;
import cc.megaman.led.database.LightBulb;
import cc.megaman.led.database.LightBulbGroup;
import cc.megaman.led.database.Scene;
import cc.megaman.led.database.SceneSetting;
import cc.megaman.led.database.Setting;

import com.activeandroid.Model;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import hk.teldato.util.DatabaseJsonizer;
import hk.teldato.util.ModelJsonizer;
import hk.teldato.util.ZipHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportManager {

    private static final String TAG = "ImportManager";

    /**
     * Import phases; state starts at 0, which matches none of them, so the first startImport
     * always proceeds.
     */
    private static final int STATE_DISCOVERING = 1;
    private static final int STATE_IMPORTING = 2;
    private static final int STATE_IMPORTED = 3;
    private static final int STATE_STOPPED = 4;

    WifiP2pManager manager;
    WifiP2pManager.Channel channel;
    BroadcastReceiver broadcastReceiver;
    Context context;
    ImportListener importListener;
    ServerSocket serverSocket;
    private int state;
    /**
     * Parsed models keyed by model class, one entry per table file; init() replaces it with an
     * empty map on each startImport.
     */
    private Map<Class, List<? extends Model>> fullTable;
    File tempDir;
    /**
     * Maps the top-level JSON key of each table file to the model class it is parsed into; static
     * and filled once per process.
     */
    private static Map<String, Class> nameToClassMap;
    /**
     * Kept so stopImport can cancel a transfer still in progress.
     */
    ImportTask currentImportTask;

    /**
     * On success the callbacks come in the order onExporterFound, onFileReceived, onFinished;
     * onFailed can come from the discovery, connection, socket, transfer or parsing steps.
     */
    public interface ImportListener {

        void onExporterFound(ImportManager importManager);
        void onFileReceived(ImportManager importManager);
        void onFinished(ImportManager importManager);
        void onFailed(ImportManager importManager);

    }

    /**
     * Ignored while already discovering; from any other state it resets fullTable, registers a new
     * receiver and restarts discovery. Both arguments must be non-null, or checkNotNull throws
     * NullPointerException.
     */
    public void startImport(Context context, ImportListener listener) {
        if (state != STATE_DISCOVERING) {
            state = STATE_DISCOVERING;
            this.context = Preconditions.checkNotNull(context);
            importListener = Preconditions.checkNotNull(listener);
            init();
            initWifiP2p();
            broadcastAsImporter();
        }
    }

    private void init() {
        if(nameToClassMap == null) {
            nameToClassMap = Maps.newHashMap();
            nameToClassMap.put("LightBulbs", LightBulb.class);
            nameToClassMap.put("LBGroups", LBGroup.class);
            nameToClassMap.put("LightBulbGroups", LightBulbGroup.class);
            nameToClassMap.put("Scenes", Scene.class);
            nameToClassMap.put("SceneSettings", SceneSetting.class);
            nameToClassMap.put("Settings", Setting.class);
        }
        fullTable = Maps.newHashMap();
    }

    private void initWifiP2p() {
        manager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Channel callbacks are delivered on the main looper, the same thread that runs the
        // receiver and the AsyncTask post-execute steps.
        channel = manager.initialize(context, Looper.getMainLooper(), null);
        broadcastReceiver = new WifiDirectBroadcastReceiver();
        context.registerReceiver(broadcastReceiver, WifiP2pHelper.intentFilter());
    }

    private void broadcastAsImporter() {
        // Success is only logged, and progress continues in the receiver once a peer connects. A
        // failure reports onFailed but leaves state at STATE_DISCOVERING.
        manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "discoverPeers onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                Log.d(TAG, "discoverPeers onFailure reason: " + reason);
                if(importListener != null) {
                    importListener.onFailed(ImportManager.this);
                }
            }
        });
    }

    private void stopBroadcasting() {
        manager.stopPeerDiscovery(channel, null);
    }

    /**
     * The STATE_STOPPED guard makes repeat calls do nothing. It needs a prior startImport because
     * it uses manager and context; both are null afterwards, so a new import needs startImport
     * again.
     */
    public void stopImport() {
        Log.d(TAG, "stopImport");
        if (state != STATE_STOPPED) {
            state = STATE_STOPPED;
            manager.removeGroup(channel, null);

            // Closing the server socket makes any accept() blocked on it throw; the close runs on
            // its own thread, off the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(serverSocket != null && !serverSocket.isClosed()) {
                        try {
                            serverSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

            stopBroadcasting();
            context.unregisterReceiver(broadcastReceiver);
            context = null;
            broadcastReceiver = null;
            manager = null;
            // cancel(true) may interrupt the transfer thread, and the read loop in doInBackground
            // also stops once isCancelled() is true.
            if(currentImportTask != null && !currentImportTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                currentImportTask.cancel(true);
            }
            currentImportTask = null;
        }
    }

    /**
     * Called from ImportTask.onPostExecute on the main thread. endImport replaces the database
     * only if the unzip and every table parse succeed; otherwise onFailed is reported and the
     * current rows stay.
     */
    private void extractReceivedFile(File file) {
        if(state != STATE_STOPPED) {
            Log.d(TAG, "ImportManager extractReceivedFile - : start");
            boolean success = ZipHelper.unzip(tempDir.getAbsolutePath(), file.getAbsolutePath());
            file.delete();
            if(success) {
                final File[] unzippedFiles = tempDir.listFiles();
                for(File unzippedFile : unzippedFiles) {
                    try {
                        String json = Files.toString(unzippedFile, Charset.defaultCharset());
                        // A table that can't be read fails the import before the database is
                        // replaced.
                        success &= readTable(json);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (success) {
                    endImport();
                } else {
                    importListener.onFailed(ImportManager.this);
                }
            } else {
                importListener.onFailed(ImportManager.this);
            }
            Log.d(TAG, "ImportManager extractReceivedFile - : end");
        }
    }

    private boolean readTable(String json) {
        return parseJson(json);
    }

    /**
     * Reads only the first key of the top-level object, as the table name. Any exception from the
     * reader is swallowed; if the name was never read, tableName stays null and false is returned.
     * Example: {"Scenes": [...]} gives tableName Scenes, and the array is parsed and stored under
     * Scene.class.
     */
    private boolean parseJson(String json) {
        String tableName = null;
        JsonReader jsonReader = new JsonReader(new StringReader(json));
        try {
            jsonReader.beginObject();
            tableName = jsonReader.nextName();
            Log.d("", "ExportManager startExport - name: " + tableName);
            jsonReader.endObject();
        } catch (Exception e) {

        }
        List objects = (tableName == null) ? null : parseObjects(tableName, json);
        if(objects != null) {
            // A second file with the same table name replaces the earlier list for that class.
            fullTable.put(nameToClassMap.get(tableName), objects);
        }
        // Objects that failed to parse are null entries, which could not be saved.
        return objects != null && !objects.contains(null);
    }

    /**
     * Parses the whole JSON again, takes the array under tableName and hands its text to a
     * ModelJsonizer reader for that table's class. Returns null when an IOException or
     * JsonParseException is caught.
     */
    private List parseObjects(String tableName, String json) {
        JsonParser parser = new JsonParser();
        final ModelJsonizer.Reader reader = ModelJsonizer.newReader(nameToClassMap.get(tableName));
        List parsedObjectList = null;
        try {
            JsonElement element = parser.parse(json);
            JsonObject jsonObject = element.getAsJsonObject();
            String objectsJsonString = jsonObject.getAsJsonArray(tableName).toString();
            reader.start(objectsJsonString);
            reader.readObjects();
            parsedObjectList = reader.getObjects();
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        }
        return parsedObjectList;
    }

    /**
     * Empties the Setting, SceneSetting, LightBulbGroup, LightBulb and LBGroup tables row by row,
     * in that order; LBGroup rows go through remove() rather than delete().
     */
    private void deleteCurrentDatabase() {
        for (Setting setting : Setting.getAll()) {
            setting.delete();
        }
        for (SceneSetting sceneSetting : SceneSetting.getAll()) {
            sceneSetting.delete();
        }
        for (LightBulbGroup lightBulbGroup : LightBulbGroup.getAll()) {
            lightBulbGroup.delete();
        }
        for (LightBulb lightBulb : LightBulb.getAll()) {
            lightBulb.delete();
        }
        for (LBGroup lbGroup : LBGroup.getAll()) {
            lbGroup.remove();
        }
    }

    /**
     * Saves every parsed model table by table, in the HashMap's iteration order, which is not
     * fixed.
     */
    private void saveTable() {
        for(List<? extends Model> modelList : fullTable.values()) {
            for(Model model : modelList) {
                model.save();
            }
        }
    }

    /**
     * Passes every parsed table list to DatabaseJsonizer.resolveRelationship once per model, so
     * the number of calls equals the total number of imported models.
     */
    private void resolveRelationship() {
        Log.d(TAG, "ImportManager resolveRelationship - : start");
        DatabaseJsonizer databaseJsonizer = new DatabaseJsonizer();
        for(List<? extends Model> modelList : fullTable.values()) {
            for(Model model : modelList) {
                databaseJsonizer.resolveRelationship(model, fullTable.values().toArray(new List[fullTable.values().size()]));
            }
        }
        Log.d(TAG, "ImportManager resolveRelationship - : end");
    }

    /**
     * Runs delete, save and relationship resolution, in that order, on AsyncTask's serial executor
     * off the main thread. onFinished then fires on the main thread and the listener is dropped.
     * stopImport has already run by then, because it follows extractReceivedFile in the same
     * main-thread call.
     */
    private void endImport() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPostExecute(Void aVoid) {
                importListener.onFinished(ImportManager.this);
                importListener = null;
            }

            @Override
            protected Void doInBackground(Void... params) {
                deleteCurrentDatabase();
                saveTable();
                resolveRelationship();
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Advertises a DNS-SD service whose TXT record carries dbVersion, taken from the AA_DB_VERSION
     * meta-data; with no meta-data, or a package that isn't found, the record stays empty. Local
     * services are cleared before the new one is added, and failures of either call are ignored.
     */
    private void startRegistration() {
        //  Create a string map containing information about your service.
        int dbVersion = -1;
        Map<String, String> record = new HashMap<String, String>();
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                dbVersion = ai.metaData.getInt("AA_DB_VERSION");
                String vString = Integer.toString(dbVersion);
                record.put("dbVersion", vString);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }

        final WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance("_test", "_megaman._tcp", record);

        manager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                manager.addLocalService(channel, serviceInfo,
                        new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "local service added successfully!");
                    }

                    @Override
                    public void onFailure(int reason) {

                    }
                });
            }

            @Override
            public void onFailure(int reason) {

            }
        });

    }

    /**
     * Handles Wi-Fi Direct broadcasts for one startImport: Wi-Fi Direct leaving the enabled state
     * reports onFailed, and a connection formed while discovering starts the socket setup.
     */
    private class WifiDirectBroadcastReceiver extends BroadcastReceiver {

        /**
         * Lets onPeerConnected set up a socket only once per receiver, even if several
         * connection-info callbacks arrive before state leaves STATE_DISCOVERING.
         */
        boolean hasPeerConnected = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: action: " + action);
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                int p2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                if(p2pState != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    importListener.onFailed(ImportManager.this);
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // peer changes are not handled
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                final NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                Log.d(TAG, "networkInfo.isConnected(): " + networkInfo.isConnected() + " state: " + state);
                // Connection broadcasts after discovery has ended are ignored, so only the first
                // formed group leads to a transfer.
                if (networkInfo.isConnected() && state == STATE_DISCOVERING) {

                    manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
                        @Override
                        public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
                            Log.d(TAG, "WifiP2pManager.ConnectionInfoListener onConnectionInfoAvailable groupFormed: " + wifiP2pInfo.groupFormed);
                            if (wifiP2pInfo.groupFormed) {
                                onPeerConnected(wifiP2pInfo);
                            } else if (state == STATE_IMPORTING) {
                                if (importListener != null) {
                                    importListener.onFailed(ImportManager.this);
                                }
                            }
                        }
                    });
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {

            }
        }

        private void onPeerConnected(WifiP2pInfo info) {
            Log.d(TAG, "onPeerConnected: hasPeerConnected: " + hasPeerConnected + " isGroupOwner: " + info.isGroupOwner);
            if (!hasPeerConnected) {
                hasPeerConnected = true;
                state = STATE_IMPORTING;
                WifiP2pHelper.SocketListener socketListener = new WifiP2pHelper.SocketListener() {
                    @Override
                    public void onSocketEstablished(Socket socket) {
                        Log.d(TAG, "WifiP2pHelper.SocketListener onSocketEstablished socket: " + socket);
                        if(importListener != null) {
                            importListener.onExporterFound(ImportManager.this);
                        }
                        currentImportTask = new ImportTask(socket);
                        currentImportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onTimeout() {
                        Log.d(TAG, "WifiP2pHelper.SocketListener onTimeout");
                        if (importListener != null) {
                            importListener.onFailed(ImportManager.this);
                        }
                    }
                };
                // The group owner listens on WifiP2pHelper.port; a member runs GroupMemberTask
                // with the connection info instead. Both paths report back through socketListener.
                if (info.isGroupOwner) {
                    try {
                        serverSocket = new ServerSocket(WifiP2pHelper.port);
                        WifiP2pHelper.GroupOwnerTask groupOwnerTask = new WifiP2pHelper.GroupOwnerTask(serverSocket, socketListener);
                        groupOwnerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (IOException e) {
                        e.printStackTrace();
                        importListener.onFailed(ImportManager.this);
                    }
                } else {
                    WifiP2pHelper.GroupMemberTask groupMemberTask = new WifiP2pHelper.GroupMemberTask(info, socketListener);
                    groupMemberTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Copies the socket stream into cacheDir/temp/temp.zip until the sender ends the stream or the
     * task is cancelled. It returns the file, or null on an IOException.
     */
    private class ImportTask extends AsyncTask<Void, Void, File> {

        Socket socket;

        private ImportTask(Socket socket) {
            Log.d(TAG, "ImportTask constructor socket: " + socket);
            this.socket = socket;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            // With no listener nothing is extracted. stopImport still runs at the end in every
            // case, after extraction has finished on this thread.
            if(importListener != null) {
                if (file != null) {
                    state = STATE_IMPORTED;
                    importListener.onFileReceived(ImportManager.this);
                    extractReceivedFile(file);
                } else {
                    importListener.onFailed(ImportManager.this);
                }
            }
            stopImport();
        }

        @Override
        protected void onCancelled(File file) {
            super.onCancelled(file);
        }

        @Override
        protected File doInBackground(Void... params) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            File file = null;
            try {
                Log.d(TAG, "ImportTask doInBackground");
                tempDir = new File(context.getCacheDir(), "temp");
                if (!tempDir.exists()) {
                    tempDir.mkdir();
                }
                file = new File(tempDir, "temp.zip");
                // createNewFile keeps an existing temp.zip, but FileOutputStream truncates it, so
                // each transfer starts from an empty file.
                file.createNewFile();
                outputStream = new FileOutputStream(file);
                inputStream = socket.getInputStream();
                // The buffer is sized to the socket's receive buffer; each pass writes only len
                // bytes, so a short final read is copied exactly.
                final byte[] buffer = new byte[socket.getReceiveBufferSize()];

                int total = 0;
                int len = 0;
                while(!isCancelled() && (len = inputStream.read(buffer)) != -1) {
                    Log.d(TAG, "ImportTask inputStream.read len: " + len);
                    outputStream.write(buffer, 0, len);
                    outputStream.flush();
                    total += len;
                }

                Log.d(TAG, "ImportTask outputStream.write total: " + total);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The streams and the socket are closed only while the socket still reports
                // connected.
                if (socket != null && socket.isConnected()) {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

    }

}

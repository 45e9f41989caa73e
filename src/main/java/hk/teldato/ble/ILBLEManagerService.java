/*
 * Runs an Android service that funnels Bluetooth LE work for its clients through one event thread.
 * Public request methods and the scan, GATT and adapter callbacks turn their input into Bundle
 * messages for eventHandler. Each message handled on that thread first sweeps timeouts and
 * out-of-range devices, then updates device state and the operation queue, then starts queued
 * operations and regulates the scan cycle. Operations are taken from operationQueue one at a time:
 * a new one starts only while isBusy is false, which holds from a successful start until its
 * completion, a failure, a disconnect or a timeout clears it. Clients get results as copies of
 * Messages sent to the Handlers they registered, with scan reports filtered per client by name or
 * advertised service UUID.
 */
package hk.teldato.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * <p/>
 * The main BLE service as a entry point for all BLE operations.
 * <br>
 * A Manager service contains an internal event-queue which handles BLE related events, like BLE device connection, Gatt communication and etc.
 * <br>
 * The event-queue could be paused according to user requirement.
 */
public class ILBLEManagerService extends Service {

	/**
	 * True only when the platform is at least JELLY_BEAN_MR2 and the package manager reports the
	 * Bluetooth LE feature.
	 */
	public static boolean isBLESupported(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Returns false both when there is no Bluetooth adapter and when the adapter is switched off.
	 */
	public static boolean isBluetoothEnabled() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		return btAdapter != null && btAdapter.isEnabled();
	}

	/**
	 * Codes for messages on the internal event queue, read by handlerCallback; results sent to
	 * clients use ILBLEMessages codes instead.
	 */
	private static final int MSG_CHARACTERISTIC_READ_COMPLETED = 95;
	private static final int MSG_CHARACTERISTIC_WRITE_COMPLETED = 94;
	private static final int MSG_SERVICE_DISCOVERED = 93;
	private static final int MSG_STOP_SCAN = 51;
	private static final int MSG_START_SCAN = 50;
	private static final int MSG_READ_CHARACTERISTIC = 72;
	private static final int MSG_SET_NOTIFICATION_COMPLETED = 99;
	private static final int MSG_SET_NOTIFICATION_STATE = 79;
	private static final int MSG_DISCONNECTED = 92;
	private static final int MSG_CONNECTED = 91;

	private static final int MSG_WRITE_CHARACTERISTIC = 71;

	private static final int MSG_DISCONNECT = 61;
	private static final int MSG_CONNECT = 60;

	/**
	 * Bundle keys that carry request and callback parameters from the calling thread to the event
	 * thread.
	 */
	private static final String REPEAT_SCAN_KEY = "repeat_scan";
	private static final String SERVICE_UUID_KEY = "service_uuid";
	private static final String CHARACTERISTIC_UUID_KEY = "uuid";
	private static final String VALUE_KEY = "value";
	private static final String ADDRESS_KEY = "address";
	private static final String STATUS_KEY = "status";
	private static final String CONNECTION_STATE_KEY = "connection_state";
	private static final String CHARACTERISTIC_KEY = "characteristic";
	private static final String NOTIFICATION_ENABLE_KEY = "enable_notification";
	private static final String TAG = "ILBLEManagerService";
	/**
	 * Created in onCreate and handed out by onBind; it is given this service.
	 */
	protected ILBLEManagerBinderInternal binder;

	/**
	 * Taken from the system BluetoothManager in onCreate; mBluetoothManager is also asked for a
	 * device's GATT connection state when a connect times out.
	 */
	BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	/**
	 * The limit of BLE connection slot on Android phone
	 */
	private static final int CONNECTION_LIMIT = 4;
	/**
	 * Handler for the internal event-queue
	 */
	Handler eventHandler;

	/**
	 * A concurrent map, so clients can register or unregister from another thread while the event
	 * thread iterates it to send reports.
	 */
	Map<String, ILBLEServiceConnection> connectionMap = new ConcurrentHashMap<String, ILBLEServiceConnection>();

	/**
	 * The queue contains all the BLE operations that have yet to be executed
	 */
	List<ILBLEOperation> operationQueue = new ArrayList<ILBLEOperation>();
	/**
	 * The operation being executed
	 */
	private ILBLEOperation currentOperation = null;
	/**
	 * BLE implemented gatt map.
	 * <br> 
	 * BluetoothGatt is the implementation of GATT protocol
	 */
	Map<String, BluetoothGatt> mGattMap = new HashMap<String, BluetoothGatt>();
	/**
	 * Map of the device scanned
	 */
	Map<String, ILBLEDevice> deviceMap = new HashMap<String, ILBLEDevice>();
	/**
	 * Addresses of the devices that have been reported
	 */
	List<String> reportedList = new ArrayList<String>();
	/**
	 * The connection operations which are pending because the device was not scanned recently enough
	 * <br>
	 * Move to internal event-queue once the device is scanned again.
	 */
	Map<String, ILBLEOperation> pendingConnection = new HashMap<String, ILBLEOperation>();
	/**
	 * Flag used to indicate whether event-queue is busy
	 */
	boolean isBusy = false;
	/**
	 * Flag used to indicate whether BLE device is under scanning
	 */
	boolean isScanning = false;
	/**
	 * Flag for repeat callback
	 */
	boolean repeatScanCallback = false;
	/**
	 * Flag for reporting
	 * <br>
	 * Under some cases, the service might scan after calling {@link #requestStopScan}, will only report when necessary 
	 */
	boolean shouldReportToClient = false;
	/**
	 * Helper flag to tell if scan was halted by operation.
	 */
	boolean scanHaltedByOperation = false;

	/**
	 * The duration of one scan
	 */
	private static final long SCAN_PERIOD = 5000L;
	/**
	 * The interval between stop scan and start scan
	 */
	private static final long SCAN_HALTING_PERIOD = 1000L;
	/**
	 * A device can only be connected if it has been scanned within this time.
	 * <br>
	 * Otherwise the connection is kept in pendingConnection until the device is scanned again.
	 */
	private static final int SCAN_PROTECTION_BUFFER = 5000;
	/**
	 * BLE operation timeout threshold
	 */
	private static final int OPERATION_TIMEOUT = 10000;
	/**
	 * Discovered devices which have not been scanned for this time are reset to unknown state
	 * and reported as out of range.
	 */
	private static final long OUT_OF_RANGE_TIME = 40000;
	private static final String THREAD_NAME = "eventQueueThread";
	private static boolean FAKE = false;
	private Handler fakeHandler = new Handler();
	/**
	 * Wall-clock times in milliseconds set by startScan and stopScan; regulateScan compares them
	 * with the current time to time the scan and pause periods.
	 */
	long lastStartScanTime;
	long lastStopScanTime;
	/**
	 * Thread whose looper runs eventHandler; every handle method, operation start and scan
	 * regulation runs on it.
	 */
	HandlerThread handlerThread;
	/**
	 * Descriptor looked up on a characteristic by enableNotification and written with the enable
	 * or disable value chosen there.
	 */
	protected static final String UUID_NOTIFICATION_VALUE = "00002902-0000-1000-8000-00805f9b34fb";

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new ILBLEManagerBinderInternal(this);
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		// The thread must be started before getLooper, which waits until its looper exists; the
		// handler then runs handlerCallback on that thread.
		handlerThread = new HandlerThread(THREAD_NAME);
		handlerThread.start();
		eventHandler = new Handler(handlerThread.getLooper(), handlerCallback);
		// Adapter on and off broadcasts are reported to clients, and turning off triggers cleanUp.
		registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		// The scan and every open GATT object end on the event thread, which then quits.
		eventHandler.post(new Runnable() {

			@Override
			public void run() {
				stopScan();
				for (BluetoothGatt gatt : mGattMap.values()) {
					gatt.close();
				}
			}
		});
		// quitSafely lets messages already due, including the cleanup just posted, run before the
		// looper stops; delayed scan ticks are dropped.
		handlerThread.quitSafely();
		super.onDestroy();
	}

	/**
	 * Registers a client with no scan filter, so shouldReportToClient passes it every scanned
	 * device. Registering again with the same id replaces the earlier entry.
	 */
	public void registerClient(String id, Handler handler) {
		ILBLEServiceConnection connection = new ILBLEServiceConnection();
		connection.id = id;
		connection.handler = handler;
		connectionMap.put(id, connection);
	}

	/**
	 * The client gets scan reports only for devices whose name is in scanFilter.
	 */
	public void registerClient(String id, Handler handler, List<String> scanFilter) {
		ILBLEServiceConnection connection = new ILBLEServiceConnection();
		connection.id = id;
		connection.handler = handler;
		connection.nameList = scanFilter;
		connectionMap.put(id, connection);
	}

	/**
	 * The client gets scan reports only for devices advertising one of these service UUIDs. An
	 * empty array leaves uuidList non-null but empty, so no device matches and the client gets no
	 * scan reports.
	 */
	public void registerClient(String id, Handler handler, UUID... scanFilter) {
		ILBLEServiceConnection connection = new ILBLEServiceConnection();
		connection.id = id;
		connection.handler = handler;
		connection.uuidList = Lists.newArrayList(scanFilter);
		connectionMap.put(id, connection);
	}

	/**
	 * An unknown id throws rather than being ignored.
	 */
	public void unregisterClient(String id) {
		ILBLEServiceConnection removed = connectionMap.remove(id);
		if (removed == null) throw new IllegalArgumentException("No client is registered with id : " + id);
	}

	/**
	 * 
	 * Schedule a start scan
	 * <br>
	 * Scanned devices are reported to the suitable clients.
	 * <ul><li>When repeatScanCallback is set, report repeatedly.
	 * <li>If not repeatScanCallback, report only when device is first discovered.
	 * </ul>
	 * A scanned device with a pending connection moves that connection to the operation queue.
	 * @param repeatCallback whether the user want continuous scan result
	 */
	public void requestStartScan(boolean repeatCallback) {
		// Scanning itself starts in regulateScan at the end of the handling pass, once no
		// operation is busy and the pause since the last stop has passed; a later call replaces
		// the repeat setting.
		Bundle param = new Bundle();
		param.putBoolean(REPEAT_SCAN_KEY, repeatCallback);
		queueMessage(MSG_START_SCAN, param);
	}

	/**
	 * Request to stop the scan<br>
	 * Generated BLE scan results will not be reported as well.
	 */
	public void requestStopScan() {
		// Handled on the event thread, so requests queued before it are still processed first.
		queueMessage(MSG_STOP_SCAN);
	}

	/**
	 * Request connect to a remote device<br>
	 * Devices could be connected only if it is scanned before<br>
	 * Maximum of 4 devices could be connected at a time.
	 * @param address address of the device to connect
	 */
	public void requestConnectDevice(String address) {
		// The checks happen later on the event thread: the device must be DISCOVERED there,
		// otherwise clients get MSG_CONNECT_FAIL; an accepted request is announced with
		// MSG_CONNECTING.
		Log.d(TAG, "ILBLEManagerService requestConnectDevice - address: " + address);
		Bundle param = new Bundle();
		param.putString(ADDRESS_KEY, address);
		queueMessage(MSG_CONNECT, param);
	}

	/**
	 * Request disconnect a remote device
	 * @param address address of the device to be disconnected
	 */
	public void requestDisconnectDevice(String address) {
		Log.d(TAG, "ILBLEManagerService requestDisconnectDevice - address: " + address);
		// This check runs on the caller's thread against deviceMap: a known device in UNKNOWN
		// state throws here, while an unknown address passes and is rejected on the event thread
		// with MSG_DISCONNECT_FAIL.
		ILBLEDevice device = deviceMap.get(address);
		if (device != null) {
			ILBLEDevice.PhysicalDeviceState physicalDeviceState = device.getPhysicalDeviceState();

			if (physicalDeviceState == ILBLEDevice.PhysicalDeviceState.UNKNOWN) throw new IllegalArgumentException("requested disconnect after knowing that device is not connected");
		}

		Bundle param = new Bundle();
		param.putString(ADDRESS_KEY, address);
		queueMessage(MSG_DISCONNECT, param);
	}

	/**
	 * Write values to the target characteristic.
	 * @param address
	 * @param serviceUuid
	 * @param characteristicUuid
	 * @param value
	 */
	public void requestWriteCharacteristic(String address, String serviceUuid, String characteristicUuid,
			byte[] value) {
		// The value array travels in the Bundle to the event thread; the outcome reaches clients
		// as MSG_WRITE_COMPLETED or MSG_WRITE_FAIL, or MSG_WRITE_TIME_OUT once the operation times
		// out.
		Log.e(TAG, address + " request write");

		Bundle param = new Bundle();
		param.putString(ADDRESS_KEY, address);
		param.putString(SERVICE_UUID_KEY, serviceUuid);
		param.putString(CHARACTERISTIC_UUID_KEY, characteristicUuid);
		param.putByteArray(VALUE_KEY, value);
		queueMessage(MSG_WRITE_CHARACTERISTIC, param);
	}

	/**
	 * Read values from the target characteristic
	 * @param address
	 * @param serviceUuid
	 * @param characteristicUuid
	 */
	public void requestReadCharacteristic(String address, String serviceUuid, String characteristicUuid) {
		// The outcome arrives as MSG_READ_COMPLETED carrying the characteristic from the read
		// callback, as MSG_READ_FAIL, or as MSG_READ_TIME_OUT.
		Log.e(TAG, address + " request read");

		Bundle param = new Bundle();
		param.putString(ADDRESS_KEY, address);
		param.putString(SERVICE_UUID_KEY, serviceUuid);
		param.putString(CHARACTERISTIC_UUID_KEY, characteristicUuid);
		queueMessage(MSG_READ_CHARACTERISTIC, param);
	}

	/**
	 * set the notification state of a BLE
	 * @param address
	 * @param serviceUuid
	 * @param characteristicUuid
	 * @param state
	 */
	public void requestSetNotificationState(String address, String serviceUuid, String characteristicUuid,
			NotificationState state) {
		// The state travels as a Serializable; results come back as
		// MSG_SET_NOTIFICATION_STATE_COMPLETED or MSG_SET_NOTIFICATION_STATE_FAIL.
		Bundle param = new Bundle();
		param.putString(ADDRESS_KEY, address);
		param.putString(SERVICE_UUID_KEY, serviceUuid);
		param.putString(CHARACTERISTIC_UUID_KEY, characteristicUuid);
		param.putSerializable(NOTIFICATION_ENABLE_KEY, state);
		queueMessage(MSG_SET_NOTIFICATION_STATE, param);
	}

	/**
	 * Message.obtain reuses pooled messages; sendMessage hands the message to the event thread,
	 * where messages are handled one at a time in the order sent.
	 */
	private void queueMessage(int what) {
		Message msg = Message.obtain();
		msg.what = what;
		eventHandler.sendMessage(msg);
	}

	private void queueMessage(int what, Bundle b) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.setData(b);
		eventHandler.sendMessage(msg);
	}

	/**
	 * Only flags change here; regulateScan, run at the end of the same pass, starts the LE scan.
	 */
	private void handleStartScan(Bundle b) {
		boolean repeatCallback = b.getBoolean(REPEAT_SCAN_KEY);
		repeatScanCallback = repeatCallback;
		shouldReportToClient = true;
	}

	private void handleStopScan() {
		// Clearing shouldReportToClient keeps regulateScan from restarting the scan until the next
		// start request.
		shouldReportToClient = false;
		if (isScanning) stopScan();
		reportedList.clear();
	}

	private void handleConnect(Bundle b) {
		String address = b.getString(ADDRESS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		// Only a DISCOVERED device may connect; a null device or any other state reports
		// MSG_CONNECT_FAIL with the device, possibly null, and skips the rest.
		boolean reject = reportIllegalState(device, EnumSet.of(ILBLEDevice.PhysicalDeviceState.DISCOVERED),
				ILBLEMessages.MSG_CONNECT_FAIL, device);
		if (!reject) {
			device.setDeviceState(ILBLEDevice.DeviceState.CONNECTING);
			// TO_CONNECT marks a device with a CONNECT queued; startConnect requires it, and a
			// disconnect in this state cancels locally instead of queueing.
			device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.TO_CONNECT);
			ILBLEOperation op = ILBLEOperation.createOperation(ILBLEOperation.OperationType.CONNECT, address);
			operationQueue.add(op);
			Message msg = Message.obtain();
			msg.obj = device;
			msg.what = ILBLEMessages.MSG_CONNECTING;
			reportToClient(msg);
		}
	}

	private void handleDisconnect(Bundle b) {
		String address = b.getString(ADDRESS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		// False means the request was rejected or a queued connect was cancelled; only a real
		// disconnect queues a DISCONNECT operation.
		boolean disconnectAndReport = handleDisconnectDeviceState(device);
		if (disconnectAndReport) {
			ILBLEOperation op = ILBLEOperation.createOperation(ILBLEOperation.OperationType.DISCONNECT, address);
			operationQueue.add(op);
		}
	}

	private boolean handleDisconnectDeviceState(ILBLEDevice device) {
		// The state is read before any change because the branches below compare against the old
		// value. States other than UNKNOWN, DISCOVERED, TO_DISCONNECT and DISCONNECTING may
		// disconnect; those four, or an unknown address, report MSG_DISCONNECT_FAIL.
		ILBLEDevice.PhysicalDeviceState state = (device == null) ? null : device.getPhysicalDeviceState();
		boolean reject = reportIllegalState(device,
				EnumSet.complementOf(EnumSet.of(ILBLEDevice.PhysicalDeviceState.UNKNOWN,
						ILBLEDevice.PhysicalDeviceState.DISCOVERED, ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT,
						ILBLEDevice.PhysicalDeviceState.DISCONNECTING)),
				ILBLEMessages.MSG_DISCONNECT_FAIL, device);
		if (reject) return false;
		boolean disconnect = false;
		// A connect still waiting in the queue has no GATT object yet. It is cancelled locally and
		// false is returned, so no DISCONNECT operation is queued. The operation running for
		// another device goes on.
		if (state == ILBLEDevice.PhysicalDeviceState.TO_CONNECT) {
			device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.UNKNOWN);
			device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
			clearOperations(device.getAddress());
			if (pendingConnection.remove(device.getAddress()) == currentOperation) currentOperation = null;
			reportConnectFail(device);
		} else {
			device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT);
			device.setDeviceState(ILBLEDevice.DeviceState.DISCONNECTING);
			// operationFinished drops the current-operation reference; if another operation for
			// this device is still queued, it resets the state to match that operation, replacing
			// TO_DISCONNECT.
			operationFinished(device.getAddress());
			// A connect still in progress is reported failed, and isBusy is cleared so the queued
			// DISCONNECT can start on this same pass instead of waiting for the connect's
			// callbacks.
			if (state == ILBLEDevice.PhysicalDeviceState.CONNECTING
					|| state == ILBLEDevice.PhysicalDeviceState.DISCOVERING_SERVICE) {
				reportConnectFail(device);
				isBusy = false;
			}
			Message msg = Message.obtain();
			msg.obj = device;
			msg.what = ILBLEMessages.MSG_DISCONNECTING;
			reportToClient(msg);
			disconnect = true;
		}
		return disconnect;
	}

	private void handleWriteCharacteristic(Bundle b) {
		String address = b.getString(ADDRESS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		// An unknown address is dropped without any report.
		if (device != null) {
			// A CONNECTED device becomes TO_SEND, the state startWriteCharacteristic requires; a
			// device already busy keeps its state, and operationFinished sets TO_SEND once this
			// becomes the device's first queued operation.
			if (device.getPhysicalDeviceState() == ILBLEDevice.PhysicalDeviceState.CONNECTED) {
				device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.TO_SEND);
			}
			else if (device.getPhysicalDeviceState() != ILBLEDevice.PhysicalDeviceState.SENDING) {
			} else if (device.getPhysicalDeviceState() != ILBLEDevice.PhysicalDeviceState.TO_SEND) {
			}
			String serviceUuid = b.getString(SERVICE_UUID_KEY);
			String uuid = b.getString(CHARACTERISTIC_UUID_KEY);
			byte[] value = b.getByteArray(VALUE_KEY);
			ILBLEOperation op = ILBLEOperation.createOperation(ILBLEOperation.OperationType.WRITE_CHARACTERISTIC,
					address, serviceUuid, uuid, value);
			operationQueue.add(op);
		}

	}

	private void handleReadCharacteristic(Bundle b) {
		String address = b.getString(ADDRESS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		// Unknown addresses are dropped without a report; the state handling below matches the
		// write path.
		if (device == null) return;
		if (device.getPhysicalDeviceState() == ILBLEDevice.PhysicalDeviceState.CONNECTED) {
			device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.TO_SEND);
		} else if (device.getPhysicalDeviceState() != ILBLEDevice.PhysicalDeviceState.SENDING) {
		} else if (device.getPhysicalDeviceState() != ILBLEDevice.PhysicalDeviceState.TO_SEND) {
		}
		String serviceUuid = b.getString(SERVICE_UUID_KEY);
		String uuid = b.getString(CHARACTERISTIC_UUID_KEY);
		ILBLEOperation op = ILBLEOperation.createOperation(ILBLEOperation.OperationType.READ_CHARACTERISTIC, address,
				serviceUuid, uuid);
		operationQueue.add(op);
	}

	private void handleSetNotification(Bundle b) {
		String address = b.getString(ADDRESS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		// Unknown addresses are dropped without a report, as for reads and writes.
		if (device == null) return;
		if (device.getPhysicalDeviceState() == ILBLEDevice.PhysicalDeviceState.CONNECTED) {
			device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.TO_SEND);
		} else if (device.getPhysicalDeviceState() != ILBLEDevice.PhysicalDeviceState.SENDING) {
		} else if (device.getPhysicalDeviceState() != ILBLEDevice.PhysicalDeviceState.TO_SEND) {
		}
		String serviceUuid = b.getString(SERVICE_UUID_KEY);
		String uuid = b.getString(CHARACTERISTIC_UUID_KEY);
		NotificationState state = (NotificationState) b.getSerializable(NOTIFICATION_ENABLE_KEY);
		ILBLEOperation op = ILBLEOperation.createOperation(ILBLEOperation.OperationType.ENABLE_NOTIFICATION, address,
				serviceUuid, uuid, state);
		operationQueue.add(op);
	}

	private void handleConnectionStateChanged(Bundle b) {
		String address = b.getString(ADDRESS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		int connectionState = b.getInt(CONNECTION_STATE_KEY);
		int status = b.getInt(STATUS_KEY);
		// GATT_SUCCESS with STATE_CONNECTED or STATE_DISCONNECTED is handled in this branch; any
		// other status resets the device and reports MSG_DISCONNECTED whatever newState was.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (connectionState == BluetoothProfile.STATE_CONNECTED) {
				// checkDeviceState throws IllegalStateException for any state but CONNECTING or
				// TO_DISCONNECT. TO_DISCONNECT means a disconnect was asked for during the
				// connect, so a DISCONNECT is queued now that a link exists.
				checkDeviceState(device,
						EnumSet.of(ILBLEDevice.PhysicalDeviceState.CONNECTING,
								ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT));
				if (device.getPhysicalDeviceState() == ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT) {
					ILBLEOperation op = ILBLEOperation
							.createOperation(ILBLEOperation.OperationType.DISCONNECT, address);
					operationQueue.add(op);
				} else {
					// isBusy stays true through discovery; the CONNECT operation ends only in
					// handleServiceDiscovered.
					device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.DISCOVERING_SERVICE);
					Log.e(TAG, "discover services , device : " + device.getAddress());
					discoverServices(address);
				}
			} else if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
				// Any state except TO_CONNECT and DISCOVERED is accepted, as a link can drop
				// during any phase after the connect starts.
				checkDeviceState(device,
						EnumSet.complementOf(EnumSet.of(ILBLEDevice.PhysicalDeviceState.TO_CONNECT,
								ILBLEDevice.PhysicalDeviceState.DISCOVERED)));
				device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
				device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.UNKNOWN);
				Message msg = Message.obtain();
				msg.obj = device;
				msg.what = ILBLEMessages.MSG_DISCONNECTED;
				// The GATT object must exist here; removing it frees a connection slot, and close
				// then releases it.
				BluetoothGatt gatt = mGattMap.remove(address);
				if (gatt == null) throw new IllegalStateException();
				gatt.close();
				// Queued operations for the address are dropped, since they would need the closed
				// GATT object.
				clearOperations(address);
				// The current operation is ended only when its type is DISCONNECT.
				if (currentOperation != null && currentOperation.getType() == ILBLEOperation.OperationType.DISCONNECT) operationFinished(address);
				reportToClient(msg);
				isBusy = false;
				reportedList.remove(address);
			}
		} else {
			device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
			device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.UNKNOWN);
			Message msg = Message.obtain();
			msg.obj = device;
			msg.what = ILBLEMessages.MSG_DISCONNECTED;
			BluetoothGatt gatt = mGattMap.remove(address);
			if (gatt == null) throw new IllegalStateException("connection not found");
			gatt.close();
			reportToClient(msg);
			isBusy = false;
			reportedList.remove(address);
			clearOperations(address);
		}
	}

	private void clearOperations(String address) {
		// Matches are gathered first and removed after the loop, because removing while iterating
		// the list would throw ConcurrentModificationException. Pending connections and the
		// current operation are left untouched.
		List<ILBLEOperation> remove = new ArrayList<ILBLEOperation>();
		for (ILBLEOperation op : operationQueue) {
			if (op.getTargetAddress().equals(address)) {
				remove.add(op);
			}
		}
		operationQueue.removeAll(remove);
	}

	private void handleServiceDiscovered(Bundle b) {
		String address = b.getString(ADDRESS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		int status = b.getInt(STATUS_KEY);
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// Expected states are DISCOVERING_SERVICE, or TO_DISCONNECT if a disconnect came in
			// meanwhile; in that case clients are not told the device connected.
			checkDeviceState(device,
					EnumSet.of(ILBLEDevice.PhysicalDeviceState.DISCOVERING_SERVICE,
							ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT));
			if (device.getPhysicalDeviceState() != ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT) {
				device.setDeviceState(ILBLEDevice.DeviceState.CONNECTED);
				device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.CONNECTED);
				Message msg = Message.obtain();
				msg.obj = device;
				msg.what = ILBLEMessages.MSG_CONNECTED;
				reportToClient(msg);
			}
			// Discovery ends the CONNECT started in startConnect, so the queue is freed here in
			// both branches.
			operationFinished(address);
			isBusy = false;
		} else {
			Log.e(TAG, "discover services fail, status : " + status);
			device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
			device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.UNKNOWN);
			// On failure the GATT object is closed and removed without a disconnect call, freeing
			// the slot; queued work for the device is dropped and clients get MSG_CONNECT_FAIL.
			mGattMap.remove(address).close();
			clearOperations(address);
			operationFinished(address);
			isBusy = false;
			reportConnectFail(device);
		}

	}

	private void handleCharacteristicWriteCompleted(Bundle b) {
		String address = b.getString(ADDRESS_KEY);
		int status = b.getInt(STATUS_KEY);
		isBusy = false;
		ILBLEDevice device = deviceMap.get(address);
		checkDeviceState(device,
				EnumSet.of(ILBLEDevice.PhysicalDeviceState.SENDING, ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT));
		// CONNECTED is set before operationFinished so that, if another operation for this device
		// is queued, operationFinished replaces it with that operation's waiting state; a queued
		// DISCONNECT, for example, turns it into TO_DISCONNECT.
		device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.CONNECTED);
		Log.wtf(TAG, "operation finished called in handle char write completed");
		operationFinished(address);
		ILBLECharacteristic characteristic = (ILBLECharacteristic) b.get(CHARACTERISTIC_KEY);
		Message msg = Message.obtain();
		msg.obj = characteristic;
		// The status decides between success and failure; either way the characteristic built in
		// the write callback is the payload.
		msg.what = (status == BluetoothGatt.GATT_SUCCESS) ? ILBLEMessages.MSG_WRITE_COMPLETED
				: ILBLEMessages.MSG_WRITE_FAIL;
		reportToClient(msg);
	}

	private void handleSetNotificationCompleted(Bundle b) {
		String address = b.getString(ADDRESS_KEY);
		int status = b.getInt(STATUS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		checkDeviceState(device,
				EnumSet.of(ILBLEDevice.PhysicalDeviceState.SENDING, ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT));
		// Same sequence as a write completion: CONNECTED first, then operationFinished may move
		// the device to the state of its next queued operation.
		device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.CONNECTED);
		operationFinished(address);
		isBusy = false;
		ILBLECharacteristic characteristic = (ILBLECharacteristic) b.get(CHARACTERISTIC_KEY);
		Message msg = Message.obtain();
		msg.obj = characteristic;
		msg.what = (status == BluetoothGatt.GATT_SUCCESS) ? ILBLEMessages.MSG_SET_NOTIFICATION_STATE_COMPLETED
				: ILBLEMessages.MSG_SET_NOTIFICATION_STATE_FAIL;
		reportToClient(msg);

	}

	private void handleCharacteristicReadCompleted(Bundle b) {
		String address = b.getString(ADDRESS_KEY);
		int status = b.getInt(STATUS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		checkDeviceState(device,
				EnumSet.of(ILBLEDevice.PhysicalDeviceState.SENDING, ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT));
		device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.CONNECTED);
		operationFinished(address);
		isBusy = false;
		// The payload carries the value read from the device as taken in onCharacteristicRead.
		ILBLECharacteristic characteristic = (ILBLECharacteristic) b.get(CHARACTERISTIC_KEY);
		Message msg = Message.obtain();
		msg.obj = characteristic;
		msg.what = (status == BluetoothGatt.GATT_SUCCESS) ? ILBLEMessages.MSG_READ_COMPLETED
				: ILBLEMessages.MSG_READ_FAIL;
		reportToClient(msg);
	}

	private void reportToClient(Message msg) {
		if (msg.what == 0) {
			Log.e(TAG, "biggest bug suspected");
		}
		// Sent to every client, with no scan filter applied.
		for (Map.Entry<String, ILBLEServiceConnection> entry : connectionMap.entrySet()) {
			ILBLEServiceConnection connection = entry.getValue();
			Handler handler = connection.handler;
			Log.d(TAG, "ILBLEManagerService reportToClient - message.what: " + ILBLEMessages.getMessageDescription(msg.what));
			Log.d(TAG, "ILBLEManagerService reportToClient - message.obj: " + msg.obj);
			// Each client gets its own copy from Message.obtain(msg), because one Message can be
			// queued only once; the original is never sent.
			handler.sendMessage(Message.obtain(msg));
		}
	}

	private void reportConnectFail(ILBLEDevice device) {
		// Sends MSG_CONNECT_FAIL with the device to all clients, unfiltered.
		Message msg = Message.obtain();
		msg.obj = device;
		msg.what = ILBLEMessages.MSG_CONNECT_FAIL;
		reportToClient(msg);
	}

	/**
	 * <p>
	 * Execute an operation<br>
	 * Device state will be set to temporary states (CONNECTING, SEND, etc) when starting the operations.
	 * <p>
	 * @param operation operation to be executed
	 * @throws IllegalStateException when device is not in valid state.&nbsp;For example, use previous connection information when current connection has been lost
	 */
	private void startOperation(ILBLEOperation operation) {
		// Every operation stops the scan first; scanHaltedByOperation lets regulateScan restart it
		// as soon as the queue is idle, skipping the usual pause.
		scanHaltedByOperation = true;
		stopScan();
		boolean status = false;

		switch (operation.getType()) {
			case CONNECT:
				status = startConnect(operation);
				break;
			case DISCONNECT:
				status = startDisconnect(operation);
				break;
			case READ_CHARACTERISTIC:
				status = startReadCharacteristic(operation);
				break;
			case WRITE_CHARACTERISTIC:
				status = startWriteCharacteristic(operation);
				break;
			case ENABLE_NOTIFICATION:
				status = startEnableNotification(operation);
				break;
			default:
				break;
		}
		// A start that returned false leaves isBusy false, so startBLEOperationIfNeeded moves
		// straight on to the next queued operation.
		isBusy = status;
		if (!status) {
			Log.i(TAG, "start operation " + operation.getType().name() + " failed");
		} else {
			Log.i(TAG, "start operation " + operation.getType().name() + " success");
		}
	}

	private boolean startConnect(ILBLEOperation operation) {
		boolean isSuccess = false;
		ILBLEDevice device = deviceMap.get(operation.getTargetAddress());
		// mGattMap holds open links and links still connecting; with CONNECTION_LIMIT of 4 already
		// there, the device is reset to UNKNOWN and MSG_CONNECT_FULL is reported.
		if (mGattMap.size() < CONNECTION_LIMIT) {
			Date currentTimestamp = new Date();
			boolean reject = reportIllegalState(device, EnumSet.of(ILBLEDevice.PhysicalDeviceState.TO_CONNECT),
					ILBLEMessages.MSG_CONNECT_FAIL, device);
			if (!reject) {
				// Only a recent scan allows connecting: scanned at 0 ms and started at 3000 ms
				// gives 3000 < 5000, so the connect goes ahead; at 7000 ms the operation is parked
				// in pendingConnection until onDeviceScanned requeues it. Parked operations are
				// still swept by the timeout check.
				if (currentTimestamp.getTime() - device.getScanTime().getTime() < SCAN_PROTECTION_BUFFER) {
					device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.CONNECTING);
					connectDevice(operation.getTargetAddress());
					// True keeps the queue busy until service discovery or a disconnect finishes
					// the connect.
					isSuccess = true;
				} else {
					Log.i(TAG, "device is scanned before buffer time, wait for being scan again before connecting");
					pendingConnection.put(operation.getTargetAddress(), operation);
				}
			}
		} else {
			Log.e(TAG, "connection is full");
			device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
			device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.UNKNOWN);
			Message msg = Message.obtain();
			msg.obj = device;
			msg.what = ILBLEMessages.MSG_CONNECT_FULL;
			reportToClient(msg);
		}
		return isSuccess;
	}

	private boolean startDisconnect(ILBLEOperation operation) {
		ILBLEDevice device = deviceMap.get(operation.getTargetAddress());
		// Any state except DISCONNECTING may start the disconnect; disconnectDevice throws
		// IllegalStateException if no GATT object is open for the address.
		boolean reject = reportIllegalState(device,
				EnumSet.complementOf(EnumSet.of(ILBLEDevice.PhysicalDeviceState.DISCONNECTING)),
				ILBLEMessages.MSG_DISCONNECT_FAIL, device);
		if (!reject) {
			device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.DISCONNECTING);
			disconnectDevice(operation.getTargetAddress());
			// The queue stays busy until the disconnected callback is handled.
			return true;
		}
		return false;
	}

	private boolean startWriteCharacteristic(ILBLEOperation operation) {
		boolean isSuccess = false;
		ILBLEDevice device = deviceMap.get(operation.getTargetAddress());
		// Built up front only as the payload of a failure report.
		ILBLECharacteristic characteristic = new ILBLECharacteristic(device.getAddress(), operation.getServiceUuid(),
				operation.getUuid(), new byte[] {});
		boolean reject = reportIllegalState(device,
				EnumSet.of(ILBLEDevice.PhysicalDeviceState.TO_SEND, ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT),
				ILBLEMessages.MSG_WRITE_FAIL, characteristic);
		if (!reject) { // if: device should be in to send/disconnect state

			// A device waiting to disconnect skips the write: false is returned without any report
			// and the queue moves on.
			if (device.getPhysicalDeviceState() != ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT) { // if: state is not to disconnect
				device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.SENDING);
				String servUid = operation.getServiceUuid();
				byte[] value = operation.getValue();
				String uuid = operation.getUuid();
				// writeCharacteristic returns false when the service or characteristic is missing,
				// after reporting MSG_WRITE_FAIL itself.
				isSuccess = writeCharacteristic(operation.getTargetAddress(), servUid, uuid, value);
			}
		}
		return isSuccess;
	}

	private boolean startReadCharacteristic(ILBLEOperation operation) {
		boolean isSuccess = false;
		ILBLEDevice device = deviceMap.get(operation.getTargetAddress());
		ILBLECharacteristic characteristic = new ILBLECharacteristic(device.getAddress(), operation.getServiceUuid(),
				operation.getUuid(), new byte[] {});
		boolean reject = reportIllegalState(device,
				EnumSet.of(ILBLEDevice.PhysicalDeviceState.TO_SEND, ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT),
				ILBLEMessages.MSG_READ_FAIL, characteristic);

		if (!reject) { // if: device is in to send/disconnect state
			if (device.getPhysicalDeviceState() != ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT) { // if: state is not to disconnect
				device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.SENDING);
				String servUid = operation.getServiceUuid();
				String uuid = operation.getUuid();
				// A missing service or characteristic is reported as MSG_READ_FAIL inside
				// readCharacteristic.
				isSuccess = readCharacteristic(operation.getTargetAddress(), servUid, uuid);
			}
		}
		return isSuccess;
	}

	private boolean startEnableNotification(ILBLEOperation operation) {
		boolean isSuccess = false;
		ILBLEDevice device = deviceMap.get(operation.getTargetAddress());
		// Unlike reads and writes, a state mismatch here throws IllegalStateException instead of
		// being reported.
		checkDeviceState(device,
				EnumSet.of(ILBLEDevice.PhysicalDeviceState.TO_SEND, ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT));
		if (device.getPhysicalDeviceState() != ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT) {
			device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.SENDING);
			String servUid = operation.getServiceUuid();
			String uuid = operation.getUuid();
			NotificationState state = operation.getState();
			isSuccess = enableNotification(operation.getTargetAddress(), servUid, uuid, state);
		}
		return isSuccess;
	}

	private void startScan() {
		Log.i(TAG, "startScan()");
		isScanning = true;
		// The start time lets regulateScan stop the scan once SCAN_PERIOD has passed.
		lastStartScanTime = new Date().getTime();
		// The same scanCallback instance must be passed to stopLeScan to end this scan.
		mBluetoothAdapter.startLeScan(scanCallback);
	}


	private void stopScan() {
		Log.i(TAG, "stopScan()");
		isScanning = false;
		// Recorded even when no scan was running, as with each operation start, which restarts the
		// pause that regulateScan measures.
		lastStopScanTime = new Date().getTime();
		// A NullPointerException from stopLeScan is logged and swallowed so callers such as
		// startOperation carry on.
		try {
			mBluetoothAdapter.stopLeScan(scanCallback);
		} catch (NullPointerException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void connectDevice(String address) {
		// Throws IllegalStateException for an address never scanned.
		Preconditions.checkState(deviceMap.containsKey(address), "device not scanned: " + address);
		ILBLEDevice device = deviceMap.get(address);
		// autoConnect false asks for a direct connection; the GATT object is stored at once, so it
		// counts against CONNECTION_LIMIT before the link is up.
		BluetoothGatt gatt = device.device.connectGatt(this, false, mGattCallback);
		mGattMap.put(address, gatt);
	}

	private void disconnectDevice(String address) {
		Preconditions.checkState(mGattMap.containsKey(address), "device not connected: " + address);
		BluetoothGatt gatt = mGattMap.get(address);
		// Only starts the disconnect; the GATT object stays in mGattMap until the disconnected
		// callback is handled and closes it.
		gatt.disconnect();
	}

	private void discoverServices(String address) {
		Preconditions.checkState(mGattMap.containsKey(address), "device not connected: " + address);
		BluetoothGatt gatt = mGattMap.get(address);
		// The result arrives through onServicesDiscovered as MSG_SERVICE_DISCOVERED.
		gatt.discoverServices();
	}

	private boolean readCharacteristic(String address, String servUid, String uuid) {
		Preconditions.checkState(mGattMap.containsKey(address), "device not connected: " + address);
		BluetoothGatt gatt = mGattMap.get(address);
		BluetoothGattService service = gatt.getService(UUID.fromString(servUid));
		// Like enableNotification, a missing service or characteristic ends the operation with an
		// error report, and false lets the queue go on.
		BluetoothGattCharacteristic characteristic = (service == null) ? null : service.getCharacteristic(UUID.fromString(uuid));
		if (characteristic == null) {
			endOperationDueToDiscoverError(ILBLEMessages.MSG_READ_FAIL, address,
					new ILBLECharacteristic(address, servUid, uuid, new byte[] {}));
			return false;
		}
		// True means the read was issued; the value arrives through onCharacteristicRead.
		gatt.readCharacteristic(characteristic);
		return true;
	}

	private boolean writeCharacteristic(String address, String servUid, String uuid, byte[] value) {
		Preconditions.checkState(mGattMap.containsKey(address), "device not connected: " + address);
		BluetoothGatt gatt = mGattMap.get(address);
		BluetoothGattService service = gatt.getService(UUID.fromString(servUid));
		BluetoothGattCharacteristic characteristic = (service == null) ? null : service.getCharacteristic(UUID.fromString(uuid));
		if (characteristic == null) {
			endOperationDueToDiscoverError(ILBLEMessages.MSG_WRITE_FAIL, address,
					new ILBLECharacteristic(address, servUid, uuid, new byte[] {}));
			return false;
		}
		// The value is set on the characteristic object of the discovered service and then
		// written; the result arrives through onCharacteristicWrite.
		characteristic.setValue(value);
		gatt.writeCharacteristic(characteristic);
		return true;
	}

	private boolean enableNotification(String address, String servUid, String uuid, NotificationState state) {
		Preconditions.checkState(mGattMap.containsKey(address), "device not connected: " + address);
		BluetoothGatt gatt = mGattMap.get(address);
		BluetoothGattService service = gatt.getService(UUID.fromString(servUid));
		// A missing service, characteristic or descriptor ends the operation and reports an error
		// to clients. No GATT call is made in that case, and false lets the queue go on.
		if (service == null) {
			endOperationDueToDiscoverError(ILBLEMessages.MSG_SET_NOTIFICATION_STATE_FAIL,
					address,
					new ILBLECharacteristic(address, servUid, uuid,
							new byte[] {}));
		} else {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
			if (characteristic == null) {
				endOperationDueToDiscoverError(ILBLEMessages.MSG_SET_NOTIFICATION_STATE_FAIL, address,
						new ILBLECharacteristic(address, servUid, uuid, new byte[] {}));
			} else {
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UUID_NOTIFICATION_VALUE));
				if (descriptor == null) {
					endOperationDueToDiscoverError(ILBLEMessages.MSG_SET_NOTIFICATION_STATE_FAIL, address,
							new ILBLECharacteristic(address, servUid, uuid, new byte[] {}));
				} else {
					// INDICATION_ENABLED and NOTIFICATION_ENABLED pick their enable values and any
					// other state writes the disable value; local notification is switched off
					// only for DISABLED.
					byte[] value = (state == NotificationState.INDICATION_ENABLED) ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
							: (state == NotificationState.NOTIFICATION_ENABLED) ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
							: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
					descriptor.setValue(value);
					// The descriptor write completes through onDescriptorWrite, which finishes
					// this operation.
					gatt.writeDescriptor(descriptor);
					gatt.setCharacteristicNotification(characteristic, state != NotificationState.DISABLED);
					return true;
				}
			}
		}
		return false;
	}

	private void endOperationDueToDiscoverError(int error, String address, ILBLECharacteristic characteristic) {
		// The device goes back to CONNECTED before operationFinished, which may then move it to
		// the state of its next queued operation; the error goes to all clients with the
		// characteristic as payload.
		deviceMap.get(address).setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.CONNECTED);
		operationFinished(address);
		Message msg = Message.obtain();
		msg.obj = characteristic;
		msg.what = error;
		reportToClient(msg);
	}

	/**
	 * <p>
	 * Update dependent device physical state after an operation process has been finished.<br>
	 * The device state is set according to the first queued operation for the same device.
	 * @param address address of the device
	 */
	private void operationFinished(String address) {
		currentOperation = null;
		// Only the first queued operation for the address sets the state, hence the break; with
		// none queued the state is left as is. For example, a queue holding a READ and then a
		// DISCONNECT for one device gives that device TO_SEND.
		for (ILBLEOperation op : operationQueue) {
			if (op.getTargetAddress().equals(address)) {
				ILBLEDevice device = deviceMap.get(address);
				switch (op.getType()) {
					case CONNECT:
						device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.TO_CONNECT);
						break;
					case DISCONNECT:
						device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT);
						break;
					case READ_CHARACTERISTIC:
					case ENABLE_NOTIFICATION:
					case WRITE_CHARACTERISTIC:
						Log.e(TAG, "set to to_send in operation finished");
						device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.TO_SEND);
						break;
				}
				break;
			}

		}

	}

	/**
	 * Start operation if conditions allow.
	 */
	private void startBLEOperationIfNeeded() {
		// Loops because a start can return false and leave isBusy false; operations are taken
		// until one starts successfully or the queue is empty.
		while (!isBusy) {
			if (operationQueue.size() != 0) {
				ILBLEOperation operation = operationQueue.remove(0);
				startOperation(operation);
				// Set after startOperation, so it holds the last operation taken even when its
				// start returned false, such as a connect parked in pendingConnection;
				// handleDisconnectDeviceState compares against it and checkTimeout can still time
				// it out.
				currentOperation = operation;
			} else {
				break;
			}
		}
	}

	/**
	 * Regulate scan, including initial scan, stop scan to start scan, start scan to stop scan
	 */
	private void regulateScan() {
		long delayTime = 0;
		long currentTime = new Date().getTime();
		// First branch: an operation stopped the scan and the queue is now idle, so scanning
		// resumes at once. Second: a normal pause longer than SCAN_HALTING_PERIOD has ended.
		// Third: a scan running longer than SCAN_PERIOD is stopped. Example: stopped at 0 ms,
		// checked at 1500 ms with nothing busy gives 1500 > 1000, so the scan restarts and a check
		// is scheduled 5000 ms later.
		if (shouldReportToClient && scanHaltedByOperation && !isBusy && !isScanning) {
			scanHaltedByOperation = false;
			startScan();
			delayTime = SCAN_PERIOD;
		} else if (shouldReportToClient && !isBusy && !isScanning && currentTime - lastStopScanTime > SCAN_HALTING_PERIOD) {
			startScan();
			delayTime = SCAN_PERIOD;
		} else if (isScanning && currentTime - lastStartScanTime > SCAN_PERIOD) {
			stopScan();
			delayTime = SCAN_HALTING_PERIOD;
		}
		if (delayTime != 0) {
			// The delayed empty message has what 0, so handlerCallback logs it as unknown but
			// still runs its timeout sweep and calls regulateScan again, which keeps the scan
			// cycle and timeout checks going.
			eventHandler.sendMessageDelayed(new Message(), delayTime);
		}
	}

	/**
	 * Request to pause the event-queue, should be used in extreme cases only.
	 * <br>
	 * The event-queue thread sleeps for one second before handling further events.
	 * @return True
	 */
	@Deprecated
	public boolean requestPauseQueue() {
		// Requests and callback results queued behind the sleep wait for it to end; they are
		// delayed, not dropped.
		eventHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		return true;
	}

	/**
	 * Internal use. Add an empty message to internal event-queue
	 * @return True
	 */
	@Deprecated
	public boolean requestDummyEvent() {
		// The message has what 0, so it only triggers one timeout sweep, operation start and scan
		// regulation.
		eventHandler.sendMessage(Message.obtain());
		return true;
	}

	public List<BluetoothGattService> getServicesFromDevice(String address) {
		// Reads mGattMap on the caller's thread; an address with no open GATT object throws
		// IllegalArgumentException.
		BluetoothGatt gatt = mGattMap.get(address);
		if (gatt != null)
			return gatt.getServices();
		else
			throw new IllegalArgumentException("Device with address " + address + " is not connected");
	}

	public List<BluetoothGattCharacteristic> getCharacteristicsOfService(String address, String serviceUuid) {
		BluetoothGatt gatt = mGattMap.get(address);
		if (gatt != null) {
			BluetoothGattService s = gatt.getService(UUID.fromString(serviceUuid));
			// A service the device does not have yields null rather than an exception.
			return s == null ? null : s.getCharacteristics();
		} else
			throw new IllegalArgumentException("Device with address " + address + " is not connected");
	}

	public int getConnectionLimit() {
		return CONNECTION_LIMIT;
	}

	public int getCurrentConnectionSlot() {
		// mGattMap also holds links still connecting, so three entries leave one slot even if one
		// of them is not connected yet.
		return CONNECTION_LIMIT - mGattMap.size();
	}

	public ILBLEDevice getDevice(String address) {
		return deviceMap.get(address);
	}

	public List<ILBLEDevice> getAllDevices() {
		// A new list is returned, so callers can change it without touching deviceMap; the device
		// objects themselves are shared.
		return new ArrayList<ILBLEDevice>(deviceMap.values());
	}

	private void onDeviceScanned(BluetoothDevice bDevice, int rssi, byte[] advertisingData) {
		String address = bDevice.getAddress();
		Date currentTimestamp = new Date();
		ILBLEDevice device = null;
		// The scan time is refreshed on every sighting, whatever the state; a new device is
		// created with this sighting's rssi and advertising data.
		if (deviceMap.containsKey(address)) {
			device = deviceMap.get(address);
			device.setScanTime(currentTimestamp);
		} else {
			device = new ILBLEDevice(bDevice, rssi, advertisingData, currentTimestamp);
			deviceMap.put(address, device);
			Log.e(TAG, "new device : " + bDevice.getName());
		}
		boolean shouldReport = false;
		// UNKNOWN devices become DISCOVERED and are reported once; DISCOVERED ones are reported
		// again only with repeatScanCallback.
		if (device.getPhysicalDeviceState() == ILBLEDevice.PhysicalDeviceState.UNKNOWN) { // device is unknown, change to discovered state
			device.setDeviceState(ILBLEDevice.DeviceState.DISCOVERED);
			device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.DISCOVERED);
			shouldReport = true;
		} else if (device.getPhysicalDeviceState() == ILBLEDevice.PhysicalDeviceState.DISCOVERED) { // already scanned

		} else if (device.getPhysicalDeviceState() == ILBLEDevice.PhysicalDeviceState.TO_CONNECT) { // connection is pending
			// The refreshed scan time lets startConnect pass its SCAN_PROTECTION_BUFFER check when
			// the requeued operation starts; the state stays TO_CONNECT.
			if (pendingConnection.containsKey(address)) { // pending connection for this device
				ILBLEOperation operation = pendingConnection.remove(address);
				operationQueue.add(operation);
			}
		} else {
			// Any other state, such as a connected device, returns before the broadcast is updated
			// or any report is made.
			Log.e(TAG, "Scanned " + address);
			return;
		}

		ILBLEBroadcast broadcast = new ILBLEBroadcast(advertisingData);
		// The broadcast is parsed from each sighting before reporting, since the UUID filter reads
		// its services.
		device.setBroadcast(broadcast);
		if (shouldReport || repeatScanCallback) reportScanToSuitableClient(device);
	}

	private boolean shouldReportToClient(ILBLEServiceConnection connection, ILBLEDevice device) {
		boolean shouldReport = false;
		// A UUID filter matches when any advertised service is in the list, a name in the name
		// filter matches too, and with neither filter set every device is reported. Example:
		// nameList holding A, uuidList null and a device named B gives false. A device without
		// parsed services never matches a UUID filter.
		if (connection.uuidList != null && device.broadcast.services != null) {
			for (UUID service : device.broadcast.services) {
				if (connection.uuidList.contains(service)) {
					shouldReport = true;
					break;
				}
			}
		}
		if (connection.nameList != null && connection.nameList.contains(device.getName())) shouldReport = true;
		else if (connection.nameList == null && connection.uuidList == null) shouldReport = true;
		return shouldReport;
	}

	private void reportScanToSuitableClient(ILBLEDevice device) {
		Message msg = Message.obtain();
		msg.obj = device;
		msg.what = ILBLEMessages.MSG_DEVICE_SCANNED;
		for (Map.Entry<String, ILBLEServiceConnection> entry : connectionMap.entrySet()) {
			ILBLEServiceConnection connection = entry.getValue();
			boolean shouldReport = shouldReportToClient(connection, device);
			// Each matching client gets its own copy of the MSG_DEVICE_SCANNED message.
			if (shouldReport) connection.handler.sendMessage(Message.obtain(msg));
		}
	}

	private void reportMessageToSuitableClient(Message msg, ILBLEDevice device) {
		if (repeatScanCallback || !repeatScanCallback) {
			// Applies the same per-client scan filter as scan reports, so reports from the
			// out-of-range sweep and cleanUp reach only clients whose filter matches the device.
			for (Map.Entry<String, ILBLEServiceConnection> entry : connectionMap.entrySet()) {
				ILBLEServiceConnection connection = entry.getValue();
				boolean shouldReport = shouldReportToClient(connection, device);
				if (shouldReport) connection.handler.sendMessage(Message.obtain(msg));
			}
		}
	}

	/**
	 * Passed to both startLeScan and stopLeScan.
	 */
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice bDevice, final int rssi, final byte[] advertisingData) {
			// Scan results arrive on another thread and are taken in on the event thread.
			eventHandler.post(new Runnable() {

				@Override
				public void run() {
					ILBLEManagerService.this.onDeviceScanned(bDevice, rssi, advertisingData);
				}
			});
		}
	};

	/**
	 * Runs on a thread supplied by the Bluetooth stack, not the event thread; most callbacks
	 * forward to service methods that queue a message, so state changes happen on the event
	 * thread. Descriptor reads, reliable writes and RSSI reads only call super.
	 */
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			ILBLEManagerService.this.onConnectionStateChanged(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			ILBLEManagerService.this.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			ILBLEManagerService.this.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			ILBLEManagerService.this.onCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			ILBLEManagerService.this.onCharacteristicChanged(gatt, characteristic);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			ILBLEManagerService.this.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
		}

	};

	private void onConnectionStateChanged(BluetoothGatt gatt, int status, int newState) {
		Bundle b = new Bundle();
		b.putString(ADDRESS_KEY, gatt.getDevice().getAddress());
		b.putInt(CONNECTION_STATE_KEY, newState);
		b.putInt(STATUS_KEY, status);
		// Any newState other than STATE_CONNECTED is queued as MSG_DISCONNECTED;
		// handleConnectionStateChanged rereads the state from the Bundle and does nothing for a
		// successful status that is neither connected nor disconnected.
		if (newState == BluetoothProfile.STATE_CONNECTED) queueMessage(MSG_CONNECTED, b);
		else queueMessage(MSG_DISCONNECTED, b);
	}

	private void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Bundle b = new Bundle();
		b.putString(ADDRESS_KEY, gatt.getDevice().getAddress());
		b.putInt(STATUS_KEY, status);
		queueMessage(MSG_SERVICE_DISCOVERED, b);
	}

	private void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		Bundle b = new Bundle();
		// Packed as a Serializable ILBLECharacteristic so it can travel in the Bundle and reach
		// clients as the result payload.
		ILBLECharacteristic c = new ILBLECharacteristic(gatt.getDevice().getAddress(), characteristic.getService()
				.getUuid().toString(), characteristic.getUuid().toString(), characteristic.getValue());
		b.putString(ADDRESS_KEY, gatt.getDevice().getAddress());
		b.putInt(STATUS_KEY, status);
		b.putSerializable(CHARACTERISTIC_KEY, c);
		queueMessage(MSG_CHARACTERISTIC_READ_COMPLETED, b);
	}

	private void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		Bundle b = new Bundle();
		b.putString(ADDRESS_KEY, gatt.getDevice().getAddress());
		b.putInt(STATUS_KEY, status);
		ILBLECharacteristic c = new ILBLECharacteristic(gatt.getDevice().getAddress(), characteristic.getService()
				.getUuid().toString(), characteristic.getUuid().toString(), characteristic.getValue());
		b.putSerializable(CHARACTERISTIC_KEY, c);
		queueMessage(MSG_CHARACTERISTIC_WRITE_COMPLETED, b);
	}

	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// Not queued: notifications go from the callback thread straight to all clients, with no
		// scan filter and no change to isBusy or device state.
		Message msg = Message.obtain();
		msg.what = ILBLEMessages.MSG_CHARACTERISTIC_CHANGED;
		ILBLECharacteristic c = new ILBLECharacteristic(gatt.getDevice().getAddress(), characteristic.getService()
				.getUuid().toString(), characteristic.getUuid().toString(), characteristic.getValue());
		msg.obj = c;
		reportToClient(msg);
	}

	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		// Treated as the end of a set-notification operation; in this class only
		// enableNotification writes descriptors. The reported characteristic is the one owning the
		// descriptor.
		Bundle b = new Bundle();
		b.putString(ADDRESS_KEY, gatt.getDevice().getAddress());
		b.putInt(STATUS_KEY, status);
		BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
		ILBLECharacteristic c = new ILBLECharacteristic(gatt.getDevice().getAddress(), characteristic.getService()
				.getUuid().toString(), characteristic.getUuid().toString(), characteristic.getValue());
		b.putSerializable(CHARACTERISTIC_KEY, c);
		queueMessage(MSG_SET_NOTIFICATION_COMPLETED, b);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// Only STATE_ON and STATE_OFF are reported; the turning on and off states are
				// ignored. The payload is a new plain Object.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
					int messageType = (state == BluetoothAdapter.STATE_ON ? ILBLEMessages.MSG_BT_ENABLED
							: ILBLEMessages.MSG_BT_DISABLED);
					Message msg = Message.obtain();
					msg.what = messageType;
					msg.obj = new Object();
					reportToClient(msg);
				}
				if (state == BluetoothAdapter.STATE_OFF) {
					// Runs cleanUp on the thread delivering the broadcast, reporting each device's
					// loss and dropping all operations and connections.
					cleanUp();
				}
			}
		}
	};
	private Handler.Callback handlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			long currentTime = new Date().getTime();
			// Each message, including empty scan ticks, first sweeps timeouts: queued operations
			// and pending connections past OPERATION_TIMEOUT are dropped after checkTimeout
			// reports them, and a timed-out current operation clears isBusy so the queue can move
			// on.
			ArrayList<ILBLEOperation> toRemove = new ArrayList<ILBLEOperation>();
			for (ILBLEOperation op : operationQueue) {
				if (checkTimeout(op)) toRemove.add(op);
			}
			operationQueue.removeAll(toRemove);
			ArrayList<String> toRemoveAddresses = new ArrayList<String>();
			for (Map.Entry<String, ILBLEOperation> entry : pendingConnection.entrySet()) {
				ILBLEOperation op = entry.getValue();
				if (checkTimeout(op)) toRemoveAddresses.add(entry.getKey());
			}
			for (String s : toRemoveAddresses) {
				pendingConnection.remove(s);
			}
			if (currentOperation != null) {
				if (checkTimeout(currentOperation)) {
					currentOperation = null;
					isBusy = false;
				}
			}
			// Only DISCOVERED devices can go out of range: last seen at 0 ms and checked at 41000
			// ms gives 41000 > 40000, so the device returns to UNKNOWN and a filtered
			// MSG_DEVICE_OUT_OF_RANGE is sent; it stays in deviceMap and its next sighting reports
			// it as newly discovered.
			for (Map.Entry<String, ILBLEDevice> entry : deviceMap.entrySet()) {
				ILBLEDevice device = entry.getValue();
				long lastSeen = device.scanTime.getTime();
				if (Math.abs(lastSeen - currentTime) > OUT_OF_RANGE_TIME
						&& device.getPhysicalDeviceState() == ILBLEDevice.PhysicalDeviceState.DISCOVERED) {
					device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.UNKNOWN);
					device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
					Message m = Message.obtain();
					m.what = ILBLEMessages.MSG_DEVICE_OUT_OF_RANGE;
					m.obj = device;
					reportMessageToSuitableClient(m, device);
				}
			}
			Bundle b = msg.getData();
			switch (msg.what) {
				case MSG_WRITE_CHARACTERISTIC:
					handleWriteCharacteristic(b);
					break;
				case MSG_READ_CHARACTERISTIC:
					handleReadCharacteristic(b);
					break;
				case MSG_CONNECT:
					handleConnect(b);
					break;
				case MSG_DISCONNECT:
					handleDisconnect(b);
					break;
				case MSG_SET_NOTIFICATION_STATE:
					handleSetNotification(b);
					break;
				case MSG_START_SCAN:
					handleStartScan(b);
					break;
				case MSG_STOP_SCAN:
					handleStopScan();
					break;
				case MSG_CONNECTED:
				case MSG_DISCONNECTED:
					handleConnectionStateChanged(b);
					break;
				case MSG_SERVICE_DISCOVERED:
					handleServiceDiscovered(b);
					break;
				case MSG_CHARACTERISTIC_WRITE_COMPLETED:
					handleCharacteristicWriteCompleted(b);
					break;
				case MSG_SET_NOTIFICATION_COMPLETED:
					handleSetNotificationCompleted(b);
					break;
				case MSG_CHARACTERISTIC_READ_COMPLETED:
					handleCharacteristicReadCompleted(b);
					break;
				default:
					Log.e(TAG, "unknown event " + msg.what + ", ignored");
					break;
			}
			// Operations start before the scan is regulated, so regulateScan sees the isBusy set
			// by a new start and does not resume scanning over it.
			startBLEOperationIfNeeded();
			regulateScan();
			// Returning true keeps the Handler from running its own handleMessage.
			return true;
		}

	};

	private void cleanUp() {
		for (ILBLEDevice device : deviceMap.values()) {
			ILBLEDevice.PhysicalDeviceState state = device.getPhysicalDeviceState();
			Message m;
			// Clients hear what each device loses, by its state: out of range when DISCOVERED,
			// connect failed while connecting, disconnected once connected or busy; UNKNOWN
			// devices get nothing.
			switch (state) {
				case UNKNOWN:
					break;
				case DISCOVERED: // report device out of range
					m = Message.obtain();
					m.what = ILBLEMessages.MSG_DEVICE_OUT_OF_RANGE;
					m.obj = device;
					reportMessageToSuitableClient(m, device);
					break;
				case TO_CONNECT:
				case CONNECTING:
				case DISCOVERING_SERVICE: // connecting - report connection failed
					m = Message.obtain();
					m.what = ILBLEMessages.MSG_CONNECT_FAIL;
					m.obj = device;
					reportMessageToSuitableClient(m, device);
					break;
				case CONNECTED:
				case TO_SEND:
				case SENDING:
				case TO_DISCONNECT:
				case DISCONNECTING: // report device disconnected
					m = Message.obtain();
					m.what = ILBLEMessages.MSG_DISCONNECTED;
					m.obj = device;
					reportMessageToSuitableClient(m, device);
					break;
			}
			// The device is dropped, so clients holding it see it unknown and ask no disconnect.
			device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
			device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.UNKNOWN);
		}

		// Queued, pending and current operations are discarded and every GATT object is closed
		// without a disconnect call; clearing deviceMap means later requests for these addresses
		// are rejected until they are scanned again.
		operationQueue.clear();
		currentOperation = null;
		pendingConnection.clear();
		for (BluetoothGatt gatt : mGattMap.values()) {
			gatt.close();
		}
		mGattMap.clear();
		deviceMap.clear();
	}

	private boolean checkTimeout(ILBLEOperation op) {
		boolean timeout = false;
		long currentTime = new Date().getTime();
		// Measured from the operation's startTime: started at 0 ms and checked at 10001 ms gives
		// 10001 > 10000, a timeout, while at exactly 10000 ms it is not yet one. A timeout is
		// reported to all clients and true tells the caller to drop the operation.
		if (currentTime - op.startTime.getTime() > OPERATION_TIMEOUT) {
			ILBLEDevice device = deviceMap.get(op.getTargetAddress());
			Message m = Message.obtain();
			int errorType = 0;
			switch (op.getType()) {
				case CONNECT:
					errorType = ILBLEMessages.MSG_CONNECT_TIME_OUT;
					// For a connect, the system's GATT connection state decides: a live link gets
					// a disconnect request queued, otherwise the device is reset to UNKNOWN.
					BluetoothDevice bDevice = mBluetoothAdapter.getRemoteDevice(op.getTargetAddress());
					if (mBluetoothManager.getConnectionState(bDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
						// gatt is connected, disconnect it
						requestDisconnectDevice(op.getTargetAddress());
					} else {
						// not connected, reset the device state
						device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
						device.setPhysicalDeviceState(ILBLEDevice.PhysicalDeviceState.UNKNOWN);
						reportedList.remove(op.getTargetAddress());
					}
					m.obj = device;
					break;
				case DISCONNECT:
					errorType = ILBLEMessages.MSG_DISCONNECT_TIME_OUT;
					m.obj = device;
					break;
				case WRITE_CHARACTERISTIC:
					errorType = ILBLEMessages.MSG_WRITE_TIME_OUT;
					m.obj = new ILBLECharacteristic(op.getTargetAddress(),
							op.getServiceUuid(), op.getUuid(), new byte[] {});
					break;
				case READ_CHARACTERISTIC:
					errorType = ILBLEMessages.MSG_READ_TIME_OUT;
					m.obj = new ILBLECharacteristic(op.getTargetAddress(), op.getServiceUuid(), op.getUuid(),
							new byte[] {});
					break;
			}
			m.what = errorType;
			reportToClient(m);
			timeout = true;
		}
		return timeout;
	}

	private void checkDeviceState(ILBLEDevice device, EnumSet<ILBLEDevice.PhysicalDeviceState> stateList) {
		ILBLEDevice.PhysicalDeviceState actual = device.getPhysicalDeviceState();
		boolean legal = stateList.contains(actual);
		// A mismatch throws IllegalStateException naming the expected states and the device;
		// nothing is reported to clients.
		Preconditions.checkState(legal, "expected states: " + stateList + "\nbut: " + device.getName() + " ,"
				+ device);
	}

	/**
	 * On a state mismatch, the given error code and object are reported, the device's operation is
	 * ended, and true is returned so the caller skips the work. An unknown device is rejected too.
	 */
	private boolean reportIllegalState(ILBLEDevice device, EnumSet<ILBLEDevice.PhysicalDeviceState> stateList,
			int errorType, Object obj) {
		boolean reject = false;
		if (device != null) {
			ILBLEDevice.PhysicalDeviceState actual = device.getPhysicalDeviceState();
			boolean legal = stateList.contains(actual);
			if (!legal) {
				Message m = Message.obtain();
				m.what = errorType;
				m.obj = obj;
				Log.wtf(TAG, "operation finished called in report illegal state");
				operationFinished(device.getAddress());
				reportToClient(m);
			}
			if (!legal) reject = true;
		} else {
			// device is null
			Message m = Message.obtain();
			// An unknown address has no device for operationFinished to adjust, so only the error
			// is sent, with obj as given.
			m.what = errorType;
			m.obj = obj;
			Log.wtf(TAG, "operation finished called in report illegal state, device is null");
			reportToClient(m);
			reject = true;
		}
		return reject;
	}
}

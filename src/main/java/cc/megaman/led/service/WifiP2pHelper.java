/*
 * Sets up a socket link between two Wi-Fi Direct peers. intentFilter lists the four P2P broadcasts
 * a receiver needs to watch. Once a group forms, one side runs GroupOwnerTask to accept on a
 * server socket it is handed, and the other runs GroupMemberTask to dial the owner's address on
 * port. Both tasks block on a worker thread and share one timeout. They report back through
 * SocketListener on the main thread, passing the socket on success or calling onTimeout when an
 * IOException left the result null.
 */
package cc.megaman.led.service;

import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

class WifiP2pHelper {

	private static String TAG = WifiP2pHelper.class.getSimpleName();

	static IntentFilter intentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		return intentFilter;
	}

	/**
	 * 30 * 1000 = 30000 milliseconds, used both as the accept timeout and as the connect timeout.
	 */
	static int timeout = 30 * 1000;
	/**
	 * Only GroupMemberTask reads this port. GroupOwnerTask never binds, so whoever builds its
	 * server socket must bind it to the same port.
	 */
	static int port = 8092;

	public static class GroupOwnerTask extends AsyncTask<Void, Void, Socket> {

		ServerSocket serverSocket;
		SocketListener listener;

		public GroupOwnerTask(ServerSocket serverSocket, SocketListener listener) {
			this.serverSocket = serverSocket;
			this.listener = listener;
		}

		@Override
		protected void onPostExecute(Socket socket) {
			Log.d(TAG, "GroupOwnerTask onPostExecute socket: " + socket);
			super.onPostExecute(socket);
			// A null result means accept threw, whether from the timeout or from any other
			// IOException, so every failure is reported as onTimeout.
			if (socket != null) {
				listener.onSocketEstablished(socket);
			} else {
				listener.onTimeout();
			}
		}

		@Override
		protected Socket doInBackground(Void... params) {
			Socket socket = null;
			try {
				// Without this timeout, accept would block the worker thread until a peer
				// connects.
				serverSocket.setSoTimeout(timeout);
				socket = serverSocket.accept();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return socket;
		}
	}

	public static class GroupMemberTask extends AsyncTask<Void, Void, Socket> {

		WifiP2pInfo info;
		Socket socket;
		SocketListener listener;

		public GroupMemberTask(WifiP2pInfo info, SocketListener listener) {
			this.info = info;
			this.listener = listener;
		}

		@Override
		protected void onPostExecute(Socket socket) {
			Log.d(TAG, "GroupMemberTask onPostExecute socket: " + socket);
			super.onPostExecute(socket);
			if (socket != null) {
				listener.onSocketEstablished(socket);
			} else {
				listener.onTimeout();
			}
		}

		@Override
		protected Socket doInBackground(Void... params) {
			Socket socket = null;
			try {
				this.socket = new Socket();
				// Binding to null lets the system pick an ephemeral local port and a local address
				// before the connect.
				this.socket.bind(null);

				this.socket.connect(new InetSocketAddress(info.groupOwnerAddress, port), timeout);
				// The local variable is set only after connect returns, so a failure returns null
				// even though the field still holds the unconnected socket.
				socket = this.socket;
			} catch (IOException e) {
				e.printStackTrace();
			}

			return socket;
		}
	}

	public interface SocketListener {
		public void onSocketEstablished(Socket socket);

		public void onTimeout();
	}
}

package cc.megaman.led.host;

import android.net.wifi.p2p.WifiP2pDevice;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the other phone that shares settings with the app over Wi-Fi Direct: a peer in
 * the app's range, with its end of the socket on this machine, at the port the app uses.
 */
public class OtherPhone {

    public final WifiP2pDevice device = new WifiP2pDevice();
    private final int port;

    public OtherPhone(String name, String address) {
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = WifiP2pDevice.AVAILABLE;
        WifiDirectStandIn.addPeer(device);
        try {
            port = ReflectionHelpers.getStaticField(Class.forName("cc.megaman.led.service.WifiP2pHelper"), "port");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes what the app, as the group owner, sends to this phone: connects to the app's socket
     * as soon as it listens, and reads until the app closes it.
     */
    public Future<byte[]> receive() {
        return CompletableFuture.supplyAsync(() -> {
            long giveUp = System.currentTimeMillis() + 20000;
            while (true) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                    try (InputStream in = socket.getInputStream()) {
                        return ByteStreams.toByteArray(in);
                    }
                } catch (IOException e) {
                    if (System.currentTimeMillis() > giveUp) {
                        throw new IllegalStateException(e);
                    }
                    LockSupport.parkNanos(20_000_000L);
                }
            }
        });
    }

    /**
     * Sends a file to the app as the group owner: listens, forms the group with the app as a
     * member, and sends the file once the app connects.
     */
    public Future<Void> send(byte[] file) throws IOException {
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        CompletableFuture<Void> sent = CompletableFuture.runAsync(() -> {
            try (ServerSocket listening = server; Socket socket = listening.accept(); OutputStream out = socket.getOutputStream()) {
                out.write(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        WifiDirectStandIn.formGroup(false);
        return sent;
    }
}

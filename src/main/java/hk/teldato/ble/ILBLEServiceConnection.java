package hk.teldato.ble;

import android.os.Handler;

import java.util.List;
import java.util.UUID;

/**
 * A registered client: the handler its messages go to, and the device names or advertised service
 * UUIDs it wants scan results for (neither filter: every device).
 */
public class ILBLEServiceConnection {
    /**
     * All fields are public and set by whoever registers; none is checked here.
     */
    public String id;
    public Handler handler;
    public List<String> nameList;
    public List<UUID> uuidList;
}

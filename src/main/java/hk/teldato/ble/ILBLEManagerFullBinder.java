package hk.teldato.ble;

import android.os.Binder;

/**
 * The binder that clients of a bound ILBLEManagerService get; it hands them the service itself.
 */
public class ILBLEManagerFullBinder extends Binder {

    private final ILBLEManagerService service;

    public ILBLEManagerFullBinder(ILBLEManagerService service) {
        this.service = service;
    }

    /**
     * Hands out the service object itself, which works only for clients in the same process.
     */
    public ILBLEManagerService getService() {
        return service;
    }
}

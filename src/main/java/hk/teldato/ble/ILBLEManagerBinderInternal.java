package hk.teldato.ble;

/**
 * The binder that ILBLEManagerService creates for itself.
 */
class ILBLEManagerBinderInternal extends ILBLEManagerFullBinder {

    /**
     * Package-private, so only this package can create one.
     */
    ILBLEManagerBinderInternal(ILBLEManagerService service) {
        super(service);
    }
}

package hk.teldato.ble;

/**
 * What a characteristic's client configuration descriptor is set to.
 */
public enum NotificationState {
    /**
     * The value an ILBLEOperation carries when built with a state.
     */
    DISABLED,
    NOTIFICATION_ENABLED,
    INDICATION_ENABLED
}

package ad;

/**
 * Device facts the SDK reads; DeviceInfo is the one implementation.
 */
public interface DeviceFacts {
}

package ad;

/**
 * Where the SDK keeps its ads and settings; DiskAdStorage is the one implementation.
 */
public interface AdStorage {
}

/*
 * Kinds of server request, each carrying a fixed integer code in value that does not depend on
 * declaration order.
 */
package ad;

public enum ServerRequestType {
    ENV_REQUEST(1),
    /** Log */
    LOG(2),
    AD_REQUEST(3),
    BEACON(4),
    ERROR(5),
    PING_GIF(6),
    SDK_SPECIFIED(7),
    /** 释放资源 */
    RELEASE_AD(8);
    
    public final int value;
    ServerRequestType(int value) {
        this.value = value;
    }
}

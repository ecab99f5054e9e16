package player.tracking;

/**
 * Screen size modes, each with an int code: 0 for normal size, 1 for full screen.
 */
public enum ScreenMode {
    /**
     * 通常サイズ
     */
    NORMAL(0x0),
    /**
     * 全画面
     */
    FULL_SCREEN(0x1);

    ScreenMode(int code) {
        this.code = code;
    }

    public final int code;
}

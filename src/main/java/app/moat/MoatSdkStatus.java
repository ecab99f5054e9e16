package app.moat;

/**
 * Moat SDK のステータス
 */
public enum MoatSdkStatus {

    /**
     * 未指定(MoatトラッキングAPIの呼び出しがないか、まだ初期化の途中)
     */
    UNSPECIFIED,

    /**
     * Moat SDK が存在しない
     */
    NO_MOAT_SDK,

    /**
     * Moat SDK は存在するが、無効化されている
     */
    EXISTS_BUT_DISABLED,

    /**
     * Moat SDK は存在し、有効化されている
     */
    EXISTS_AND_ENABLED,

}

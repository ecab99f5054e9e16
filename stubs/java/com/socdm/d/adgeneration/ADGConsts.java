// Stand-in for the outside ad SDK's constants (AdGeneration): it does no network or ad work.
package com.socdm.d.adgeneration;

import android.view.Gravity;

public class ADGConsts {
    public enum ADGErrorCode {
        EXCEED_LIMIT,
        NEED_CONNECTION,
        NO_AD,
        COMMUNICATION_ERROR,
        UNKNOWN
    }

    public enum ADGWipePosition {
        BOTTOM_RIGHT(Gravity.BOTTOM | Gravity.RIGHT);

        public final int gravity;

        ADGWipePosition(int gravity) {
            this.gravity = gravity;
        }
    }
}

// Stand-in for the outside ad SDK's icon animation (AdGeneration): a plain Animation that changes
// nothing while it runs.
package com.socdm.d.adgeneration.nativead.icon;

import android.view.animation.Animation;

public class ADGAnimation extends Animation {
}

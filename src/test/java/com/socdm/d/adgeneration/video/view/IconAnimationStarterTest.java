/*
 * Checks that running IconAnimationStarter once attaches the animation to the icon view's
 * animation view and hides the target view. The target view becomes visible only after the main
 * looper runs its queued work.
 */
package com.socdm.d.adgeneration.video.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import com.socdm.d.adgeneration.nativead.icon.ADGAnimation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconAnimationStarterTest {
    @Test
    public void startsAnimationThenOpensTarget() {
        VastInformationIconView view = new VastInformationIconView(RuntimeEnvironment.getApplication());
        ADGAnimation animation = new ADGAnimation();
        new IconAnimationStarter(view, animation).run();
        assertSame(animation, view.animationView.getAnimation());
        assertEquals(View.GONE, view.targetView.getVisibility());
        // Running the queued main-thread tasks lets the deferred step show the target view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.targetView.getVisibility());
    }
}

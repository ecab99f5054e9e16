/*
 * Starts the icon animation, then queues an update that sets the target view's state to true.
 */
package com.socdm.d.adgeneration.video.view;

import android.os.Handler;

import com.socdm.d.adgeneration.nativead.icon.ADGAnimation;

class IconAnimationStarter implements Runnable {
    final VastInformationIconView iconView;
    final ADGAnimation animation;

    IconAnimationStarter(VastInformationIconView view, ADGAnimation anim) {
        iconView = view;
        animation = anim;
    }

    @Override
    public void run() {
        iconView.animationView.startAnimation(animation);
        // new Handler() binds to the calling thread's Looper, so run needs a Looper thread; a
        // delay of 0 still defers the update until after the current message.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                iconView.updateViewState(iconView.targetView, true);
            }
        }, 0);
    }
}

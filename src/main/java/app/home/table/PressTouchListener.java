/*
 * Gives a quest row a delayed pressed look while a finger is down. On ACTION_DOWN it cancels the
 * adapter's shared timer and schedules the pressed state after 200 ms, so a touch that ends sooner
 * never shows it. On ACTION_UP or ACTION_CANCEL it cancels the pending press and restores the row.
 */
package app.home.table;

import android.view.MotionEvent;
import android.view.View;

import app.glide.DelayedTask;

import jp.veldalix.monst.bean.HomeTableContentsBean;

class PressTouchListener implements View.OnTouchListener {
    final HomeTableAdapter adapter;
    final HomeTableAdapter.ItemHolder holder;
    final HomeTableContentsBean.SectionsBean.ItemsBean bean;

    PressTouchListener(HomeTableAdapter adapter, HomeTableAdapter.ItemHolder holder, HomeTableContentsBean.SectionsBean.ItemsBean bean){
        this.adapter = adapter;
        this.holder = holder;
        this.bean = bean;
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            HomeTableAdapter.getDelayTimer(adapter).cancel();
            HomeTableAdapter.getDelayTimer(adapter).postDelayed(200, new DelayedTask.Action() {
                @Override
                public void run() {
                    HomeTableAdapter.pressItemDelayed(adapter, holder, bean);
                }
            });
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            HomeTableAdapter.getDelayTimer(adapter).cancel();
            HomeTableAdapter.releaseItemPress(adapter, holder);
        }
        // Returning false passes the event on to the view, so its own click and scroll handling
        // still run.
        return false;
    }
}

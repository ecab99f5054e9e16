/*
 * A video control bar built entirely in its constructor. It snapshots duration and position, picks
 * icon bitmaps, sizes itself from screen width and orientation, and lays out one row: optional
 * left buttons, elapsed time, a 0-100 seek bar, total time and optional right buttons. Seek bar
 * drags are buffered in a listener and reported once, on release, through SeekCallback. The
 * play/pause and mute buttons act on the FullscreenAdController; their icons come from getIcon,
 * which reads the controller's state when each button is built.
 */
package ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import controls.ControlView;
import model.ControlButton;
import model.ControlOptions;
import model.ControlType;
import model.LayoutSizes;

import java.util.ArrayList;
import java.util.List;

public class VideoControlBar
        extends FrameLayout
{

    public final FullscreenAdController model;
    public final SeekBar seekBar;
    public final TextView currentTimeView;
    /**
     * Milliseconds, either from the player or from the creative. It divides the initial progress
     * and feeds the total-time label.
     */
    public final int duration;
    public final Bitmap pauseIcon;
    public final Bitmap playIcon;
    public final Bitmap replayIcon;
    public final Bitmap soundOnIcon;
    public final Bitmap soundOffIcon;
    /**
     * True only between a user drag on a seekable bar and the next touch release.
     */
    public boolean seeking;
    /**
     * Holds each built button paired with its type: left buttons first, then right buttons in
     * reverse list order.
     */
    public final List<ControlView> controls;
    public final Context context;
    public final LayoutSizes sizes;

    public VideoControlBar(final Context context, final FullscreenAdController model, final DeviceFacts screenMetrics, final ControlOptions options,
                    final SeekCallback seekCallback)
    {
        super(context);
        this.controls = new ArrayList<ControlView>();
        this.context = context;
        this.model = model;
        // Duration and position are read once. The time labels and initial progress use this
        // snapshot. Until the player knows the movie's length, the creative's is used.
        final int playerDuration = model.player.getPlayerDuration();
        this.duration = playerDuration > 0 ? playerDuration : model.adSize.creative.duration;
        final int position = model.player.getPlayerPosition();

        // With customIcons, all five icons come from the custom set. Otherwise play and pause are
        // decoded from platform resources, and replay and sound come from the default set.
        if (options.customIcons) {
            this.pauseIcon = IconResources.customPause;
            this.playIcon = IconResources.customPlay;
            this.replayIcon = IconResources.customReplay;
            this.soundOnIcon = IconResources.customSoundOn;
            this.soundOffIcon = IconResources.customSoundOff;
        } else {
            this.pauseIcon = BitmapFactory.decodeResource(context.getResources(), 17301539);
            this.playIcon = BitmapFactory.decodeResource(context.getResources(), 17301540);
            this.replayIcon = IconResources.defaultReplay;
            this.soundOnIcon = IconResources.defaultSoundOn;
            this.soundOffIcon = IconResources.defaultSoundOff;
        }
        (this.seekBar = new SeekBar(context)).setMax(100);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // The last progress value set by a user drag on a seekable bar.
            private int seekProgress;

            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
            {
                try {
                    // Programmatic setProgress calls and drags on a non-seekable bar are not
                    // recorded.
                    if (options.seekable && fromUser) {
                        VideoControlBar.this.seeking = true;
                        this.seekProgress = progress;
                    }
                }
                catch (Throwable e) {
                    ErrorReporter.logException(e);
                }
            }

            public void onStartTrackingTouch(final SeekBar seekBar)
            {
                try {
                    // Any running animation on the bar is stopped while the user touches it. Its
                    // listener is detached first so cancelling does not run that listener.
                    final Animation animation = VideoControlBar.this.getAnimation();
                    if (animation != null) {
                        animation.setAnimationListener(null);
                        animation.cancel();
                    }
                    VideoControlBar.this.clearAnimation();
                }
                catch (Throwable e) {
                    ErrorReporter.logException(e);
                }
            }

            public void onStopTrackingTouch(final SeekBar seekBar)
            {
                final int progress;
                final boolean seeking;
                final SeekCallback callback;
                try {
                    // After a recorded drag, the buffered value is reported. Otherwise the bar's
                    // current progress is sent with seeking false.
                    if (VideoControlBar.this.seeking) {
                        progress = this.seekProgress;
                    } else {
                        progress = seekBar.getProgress();
                    }
                    seeking = VideoControlBar.this.seeking;
                    // The flag is cleared before the callback runs, so the next touch starts fresh
                    // even if the callback throws.
                    VideoControlBar.this.seeking = false;
                    callback = seekCallback;
                }
                catch (Throwable e) {
                    ErrorReporter.logException(e);
                    return;
                }
                final SeekCallback handler = callback;
                try {
                    handler.onSeekChanged(seekBar, progress, seeking);
                }
                catch (Throwable e) {
                    ErrorReporter.logException(e);
                }
            }
        });
        // Example: position 15000 with duration 30000 gives 100*15000/30000 = 50.
        this.seekBar.setProgress(this.seekBar.getMax() * position / this.duration);
        // Bar width and height are fractions of screen width: 0.9 wide, with height ratios of
        // 0.111 in portrait and 0.0625 in landscape.
        this.sizes = new LayoutSizes();
        this.sizes.portraitWidth = 0.9;
        this.sizes.portraitHeightRatio = 0.111;
        this.sizes.landscapeWidth = 0.9;
        this.sizes.landscapeHeightRatio = 0.0625;
        final DeviceInfo screen = (DeviceInfo)screenMetrics;
        final Orientation orientation = screen.getOrientation();
        final int screenWidth = screen.getScreenWidth();
        screen.getScreenHeight();
        // Minimum height that fits the custom icons: 0 without them; if dpToPx(48) returned 144, n
        // would be 144*10/9 = 160.
        final int n = (options.customIcons ? screen.dpToPx(48) : 0) * 10 / 9;
        final int minHeight = this.seekBar.getProgressDrawable().getMinimumHeight();
        int pad;
        int progressHeight;
        if (orientation == Orientation.PORTRAIT) {
            // Portrait example: width 1080 gives a bar width of 972; 972*0.111 truncates to 107,
            // which becomes pad if larger than both the drawable's minimum and n. progressHeight
            // is 972/10 = 97 unless n is larger. The ratio is then rewritten to 107/972, so it
            // matches the actual height.
            pad = Math.max(Math.max(minHeight, (int)(screenWidth * this.sizes.portraitWidth * this.sizes.portraitHeightRatio)), n);
            progressHeight = Math.max((int)(screenWidth * this.sizes.portraitWidth) / 10, n);
            this.sizes.portraitHeightRatio = pad / (screenWidth * this.sizes.portraitWidth);
        } else {
            // Landscape example: width 1920 gives 1728; 1728*0.0625 = 108 for pad and 172 for
            // progressHeight, before the same minimums apply.
            pad = Math.max(Math.max(minHeight, (int)(screenWidth * this.sizes.landscapeWidth * this.sizes.landscapeHeightRatio)), n);
            progressHeight = Math.max((int)(screenWidth * this.sizes.landscapeWidth) / 10, n);
            this.sizes.landscapeHeightRatio = pad / (screenWidth * this.sizes.landscapeWidth);
        }
        this.currentTimeView = new TextView(context);
        this.currentTimeView.setText(this.formatTime(position));
        this.currentTimeView.setTextColor(Color.WHITE);
        this.currentTimeView.setGravity(Gravity.CENTER);
        this.currentTimeView.setSingleLine(true);
        final TextView durationTextView = new TextView(context);
        durationTextView.setText(this.formatTime(this.duration));
        durationTextView.setTextColor(Color.WHITE);
        durationTextView.setGravity(Gravity.CENTER);
        durationTextView.setSingleLine(true);
        LinearLayout leftLayout = null;
        // A null or empty left list leaves leftLayout null, and no left group is added to the row.
        if (options.leftButtons != null && options.leftButtons.size() > 0) {
            (leftLayout = new LinearLayout(context)).setOrientation(LinearLayout.HORIZONTAL);
            leftLayout.setGravity(Gravity.CENTER_VERTICAL);
            for (int i = 0; i < options.leftButtons.size(); ++i) {
                final ControlButton type = options.leftButtons.get(i);
                ImageView amImg = null;
                // Ordinal 0 builds play/pause and ordinal 1 builds mute. Other ordinals, and a
                // builder returning null for a missing icon, add nothing.
                switch (type.ordinal()) {
                    case 0: {
                        amImg = this.createPlayPauseButton();
                        break;
                    }
                    case 1: {
                        amImg = this.createMuteButton();
                        break;
                    }
                }
                if (amImg != null) {
                    this.controls.add(new ControlView(type, amImg));
                    // Each button is a square at 90% of progressHeight with a twentieth of it as
                    // margin on every side; with 97 that is 87 px and 4 px margins.
                    final LinearLayout.LayoutParams amtParams = new LinearLayout.LayoutParams(progressHeight * 9 / 10, progressHeight * 9 / 10);
                    final int pm = progressHeight / 20;
                    amtParams.setMargins(pm, pm, pm, pm);
                    leftLayout.addView(amImg, amtParams);
                }
            }
        }
        // The seek bar's row height follows its thumb's intrinsic height, while the time labels
        // use pad.
        final int seekBarHeight = this.seekBar.getThumb().getIntrinsicHeight();
        LinearLayout rightLayout = null;
        if (options.rightButtons != null && options.rightButtons.size() > 0) {
            (rightLayout = new LinearLayout(context)).setOrientation(LinearLayout.HORIZONTAL);
            rightLayout.setGravity(Gravity.CENTER_VERTICAL);
            // Iterating from the end while LinearLayout adds views left to right puts the list's
            // first entry rightmost.
            for (int j = options.rightButtons.size() - 1; j >= 0; --j) {
                // Right buttons are typed ControlType rather than ControlButton, and getIcon
                // accepts either key.
                final ControlType type2 = options.rightButtons.get(j);
                ImageView amImg2 = null;
                switch (type2.ordinal()) {
                    case 0: {
                        amImg2 = this.createPlayPauseButton();
                        break;
                    }
                    case 1: {
                        amImg2 = this.createMuteButton();
                        break;
                    }
                }
                if (amImg2 != null) {
                    this.controls.add(new ControlView(type2, amImg2));
                    final LinearLayout.LayoutParams amtParams2 = new LinearLayout.LayoutParams(progressHeight * 9 / 10, progressHeight * 9 / 10);
                    final int pm2 = progressHeight / 20;
                    amtParams2.setMargins(pm2, pm2, pm2, pm2);
                    rightLayout.addView(amImg2, amtParams2);
                }
            }
        }
        // The seek bar's weight of 1 gives it all width not taken by the buttons and time labels.
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        if (leftLayout != null) {
            layout.addView(leftLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        layout.addView(this.currentTimeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, pad));
        layout.addView(this.seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, seekBarHeight, 1.0f));
        layout.addView(durationTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, pad));
        if (rightLayout != null) {
            layout.addView(rightLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        this.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // The parsed background color is drawn with 5 px rounded corners.
        final int bgColor = AdViewUtils.parseColorOrDefault(options.backgroundColor);
        final GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(5.0f);
        IconResources.applyBackground(this, bg);
    }

    /**
     * Returns null when getIcon has no bitmap, and the caller then skips the button. A click
     * restarts the ad when the controller has a secondary view; otherwise it calls the player's
     * toggleHidden.
     */
    public final ImageView createPlayPauseButton()
    {
        final Bitmap icon = this.getIcon(ControlButton.PAUSE_RESUME);
        if (icon == null) {
            return null;
        }
        final ImageView button = new ImageView(this.context);
        button.setImageBitmap(icon);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {
                try {
                    if (VideoControlBar.this.model.hasSecondaryView()) {
                        VideoControlBar.this.model.restart();
                    } else {
                        VideoControlBar.this.model.player.toggleHidden();
                    }
                }
                catch (Throwable e) {
                    ErrorReporter.logException(e);
                }
            }
        });
        return button;
    }

    /**
     * A click sets sound to the inverse of the controller's isReady flag, the same flag getIcon
     * uses to choose the sound-on icon.
     */
    public final ImageView createMuteButton()
    {
        final Bitmap icon = this.getIcon(ControlButton.TOGGLE_SOUND);
        if (icon == null) {
            return null;
        }
        final ImageView button = new ImageView(this.context);
        button.setImageBitmap(icon);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {
                try {
                    VideoControlBar.this.model.adListener.setSoundEnabled(!VideoControlBar.this.model.isReady());
                }
                catch (Throwable e) {
                    ErrorReporter.logException(e);
                }
            }
        });
        return button;
    }

    /**
     * Example: 125000 ms gives 2 minutes and (125000-120000)/1000 = 5 seconds, "02:05". Minutes
     * are not capped, so 6000000 ms prints "100:00".
     */
    public final String formatTime(final int milliseconds)
    {
        final int minutes = milliseconds / 1000 / 60;
        final int seconds = (milliseconds - minutes * 60000) / 1000;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Both candidates are computed first. Play/pause shows replay when a secondary view exists,
     * pause while playing, and play otherwise. A key of another type, or an ordinal other than 0
     * or 1, returns null.
     */
    public final Bitmap getIcon(final Object key)
    {
        final Bitmap playPause = this.model.hasSecondaryView() ? this.replayIcon : (this.model.player.isPlaying() ? this.pauseIcon : this.playIcon);
        final Bitmap mute = this.model.isReady() ? this.soundOnIcon : this.soundOffIcon;
        if (key instanceof ControlButton) {
            final ControlButton type = (ControlButton)key;
            switch (type.ordinal()) {
                case 0: {
                    return playPause;
                }
                case 1: {
                    return mute;
                }
            }
        }
        else if (key instanceof ControlType) {
            final ControlType type2 = (ControlType)key;
            switch (type2.ordinal()) {
                case 0: {
                    return playPause;
                }
                case 1: {
                    return mute;
                }
            }
        }
        return null;
    }

    /**
     * Called on touch release with progress 0-100 and whether it came from a user drag on a
     * seekable bar.
     */
    interface SeekCallback
    {
        void onSeekChanged(SeekBar seekBar, int progress, boolean fromUser);
    }
}

/*
 * Search button that starts an expanding, fading beam animation when tapped, and swaps in status
 * panels for Bluetooth off, location off or connecting. A touch listener on the inner button
 * records where the press began and treats the release as a tap only when the finger stayed within
 * maxTouchZone. A tap changes the label, starts the connect icon's animation and runs the beam.
 * The beam repeats until stopAnimation or reset ends it, and callers observe it through the
 * listener stored by setListener, which must be set before a tap. addState and removeState edit a
 * bit mask of states and redraw the panels.
 */
package com.dorravex.bosch.tdl.views.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bosch_connectivity.tdl.R;

import java.util.ArrayList;
import java.util.Collection;

public class SearchButton extends RelativeLayout {

    /**
     * Bit flags combined in stateFlags; each has its own bit so several can be set at once, for
     * example 0x02 | 0x08 = 0x0A.
     */
    private static final int STATE_ON = 0x01;
    public static final int STATE_BLE_OFF = 0x02;
    public static final int STATE_LOCATION_OFF = 0x04;
    public static final int STATE_CONNECTING = 0x08;

    private TextView bluetoothOnText;
    private View bluetoothOffView;
    private View locationOffView;
    private View searchButtonView;
    private ImageView connectIcon;
    /**
     * The largest finger movement in pixels, on each axis, between press and release that still
     * counts as a tap.
     */
    private float maxTouchZone;
    /**
     * Created once and reused by every search; its isRunning state gates the touch handling.
     */
    private AnimatorSet animatorSet;
    private Animator.AnimatorListener animationListener;
    private float touchDownX;
    private float touchDownY;
    private int stateFlags = STATE_ON;
    private View connectingIndication;


    public SearchButton(final Context context) {
        super(context);
        initView(context);
    }

    public SearchButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SearchButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(final Context context) {
        maxTouchZone = context.getResources().getDimensionPixelSize(R.dimen.search_max_touch_zone);
        animatorSet = new AnimatorSet();
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_button, this, true);
        bluetoothOnText = findViewById(R.id.search_bluetooth_on);
        bluetoothOffView = findViewById(R.id.search_bluetooth_off);
        locationOffView = findViewById(R.id.search_location_off);
        connectingIndication = findViewById(R.id.connecting_indication);
        connectIcon = findViewById(R.id.search_connect);
        if (connectIcon != null) {
            // mutate gives this view its own drawable state, so starting its animation doesn't
            // affect other users of the same resource.
            AnimatedVectorDrawable connectFeedbackIcon = (AnimatedVectorDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_connect_animated_48dp).mutate();
            connectIcon.setImageDrawable(connectFeedbackIcon);
        }
        final View searchBeam = findViewById(R.id.search_beam);
        searchButtonView = findViewById(R.id.search_button);
        if (searchButtonView != null) {
            // Touch handling applies only while the Bluetooth-on label is visible, which is the
            // normal search state.
            searchButtonView.setOnTouchListener((view, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    // A press records the first pointer's position and lifts the button with
                    // translationZ 6. When the press isn't consumed here (label hidden or beam
                    // already running), control falls through to the release case, whose checks
                    // fail for the same reason, and ends in default returning false.
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        if (bluetoothOnText != null && bluetoothOnText.getVisibility() == View.VISIBLE) {
                            touchDownX = event.getX(0);
                            touchDownY = event.getY(0);

                            if (!animatorSet.isRunning()) {
                                view.setTranslationZ(6);
                                return true;
                            }
                        }
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP: {
                        if (bluetoothOnText != null && bluetoothOnText.getVisibility() == View.VISIBLE && !animatorSet.isRunning()) {
                            view.setTranslationZ(0);
                            // Example: with a zone of 20 px, a release 15 px right of and 5 px
                            // below the press starts a search, while 25 px on either axis only
                            // drops the button back.
                            if (Math.abs(event.getX(0) - touchDownX) <= maxTouchZone
                                    && Math.abs(event.getY(0) - touchDownY) <= maxTouchZone) {
                                bluetoothOnText.setText(R.string.searching_button_text);
                                if (connectIcon != null) {
                                    ((Animatable) connectIcon.getDrawable()).start();
                                }
                                startBeamAnimation(searchBeam);
                            }
                            // Returns true whether or not the movement counted as a tap, so the
                            // release is consumed either way.
                            return true;
                        }
                    }
                    default: {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Resets every panel to the normal search look on a white background, then applies at most one
     * override in a fixed priority: Bluetooth off beats location off, which beats connecting.
     * Example: flags 0x0A show only the Bluetooth-off panel; removing STATE_BLE_OFF then shows the
     * connecting indication.
     */
    private void updateState() {

        setViewVisible(searchButtonView, true);
        setViewVisible(bluetoothOffView, false);
        setViewVisible(locationOffView, false);
        setViewVisible(connectingIndication, false);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

        if ((stateFlags & STATE_BLE_OFF) != 0) {
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_background));
            setViewVisible(searchButtonView, false);
            setViewVisible(bluetoothOffView, true);
        } else if ((stateFlags & STATE_LOCATION_OFF) != 0) {
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_background));
            setViewVisible(searchButtonView, false);
            setViewVisible(locationOffView, true);
        } else if ((stateFlags & STATE_CONNECTING) != 0) {
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_background));
            setViewVisible(searchButtonView, false);
            setViewVisible(connectingIndication, true);
        }
    }

    private void setViewVisible(final View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Grows the beam's width and height together from search_min_size to search_max_size while
     * fading its alpha from 0.3 to 0. Both animators repeat forever and restart each cycle, so the
     * set keeps running until end is called.
     */
    private void startBeamAnimation(final View beam) {
        final Collection<Animator> animators = new ArrayList<>();
        final ValueAnimator sizeAnimator = ValueAnimator.ofInt(getContext().getResources().getDimensionPixelSize(R.dimen.search_min_size), getContext().getResources().getDimensionPixelSize(R.dimen.search_max_size));
        sizeAnimator.addUpdateListener(v -> {
            final int val = (Integer) v.getAnimatedValue();
            final ViewGroup.LayoutParams params = beam.getLayoutParams();
            params.height = val;
            params.width = val;
            beam.setLayoutParams(params);
        });
        final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(beam, "alpha", 0.3f, 0);
        animators.add(sizeAnimator);
        animators.add(alphaAnimator);

        for (final Animator animator : animators) {
            if (animator instanceof ValueAnimator) {
                ((ValueAnimator) animator).setRepeatCount(ValueAnimator.INFINITE);
                ((ValueAnimator) animator).setRepeatMode(ValueAnimator.RESTART);
            }
        }

        // Attaches the listener that setListener stored before this call, in place of the one an
        // earlier search attached.
        animatorSet.removeAllListeners();
        animatorSet.addListener(animationListener);
        animatorSet.playTogether(animators);
        // The duration applies to each child animator, which is one cycle of the beam.
        animatorSet.setDuration(getResources().getInteger(R.integer.search_button_beam_interval));
        animatorSet.start();
    }

    /**
     * Takes effect only at the next search, when startBeamAnimation attaches it.
     */
    public void setListener(Animator.AnimatorListener listener) {
        animationListener = listener;
    }

    /**
     * end jumps the animators to their end values and fires the listener's end callback.
     */
    public void stopAnimation() {
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.end();
        }
    }

    /**
     * Restores the idle label and a fresh mutated copy of the connect drawable, so the next search
     * animates it from its first frame, then stops the beam.
     */
    public void reset() {
        if (bluetoothOnText != null) {
            bluetoothOnText.setText(R.string.search_button_text);
        }
        if (connectIcon != null) {
            AnimatedVectorDrawable connectFeedbackIcon = (AnimatedVectorDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_connect_animated_48dp).mutate();
            connectIcon.setImageDrawable(connectFeedbackIcon);
        }
        this.stopAnimation();
    }

    /**
     * Flags are ORed in, so adding one that is already set changes nothing but still redraws.
     */
    public void addState(int flag) {
        this.stateFlags |= flag;
        updateState();
    }

    /**
     * Clears only the given bits; the redraw works out the panels from the flags that remain.
     */
    public void removeState(int flag) {
        this.stateFlags &= ~flag;
        updateState();
    }
}

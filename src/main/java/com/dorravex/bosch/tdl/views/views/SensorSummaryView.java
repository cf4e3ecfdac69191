/*
 * Row summarising one sensor with a title, an icon and a state image, set from XML attributes or
 * the setters. setState drives both the state image level and the colors of the icon and title, so
 * an OK or failed sensor looks active and any other code looks inactive.
 */
package com.dorravex.bosch.tdl.views.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bosch_connectivity.tdl.R;

public class SensorSummaryView extends LinearLayout {

    private TextView titleView;
    private ImageView iconView;
    private ImageView stateView;


    public SensorSummaryView(Context context) {
        this(context, null);
    }

    public SensorSummaryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SensorSummaryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.sensor_summary, this);
        titleView = findViewById(R.id.sensor_title);
        iconView = findViewById(R.id.sensor_icon);
        stateView = findViewById(R.id.sensor_state);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SensorSummaryView);
        setTitle(a.getString(R.styleable.SensorSummaryView_sensorTitle));
        setIcon(a.getDrawable(R.styleable.SensorSummaryView_sensorIcon));
        // An unset sensorState attribute falls back to STATE_NA's code 0, which gives the inactive
        // look.
        setState(a.getInt(R.styleable.SensorSummaryView_sensorState, SensorState.STATE_NA.getValue()));
        a.recycle();
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    public void setIcon(Drawable icon) {
        if (iconView != null) {
            iconView.setImageDrawable(icon);
        }
    }

    public void setIcon(int resId) {
        setIcon(getContext().getDrawable(resId));
    }

    /**
     * The raw code becomes the state image's level, so the state drawable chooses its picture by
     * level. Codes 1 and 2 tint the icon with the active color and make the title black; 0 and any
     * unknown code, such as 5, use the inactive color for both.
     */
    public void setState(int state) {
        if (stateView != null) {
            stateView.setImageLevel(state);
        }
        if (state == SensorState.STATE_OK.getValue() || state == SensorState.STATE_FAIL.getValue()) {
            if (iconView != null) {
                iconView.setColorFilter(ContextCompat.getColor(getContext(), R.color.threshold_active));
            }
            if (titleView != null) {
                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            }
        } else {
            if (iconView != null) {
                iconView.setColorFilter(ContextCompat.getColor(getContext(), R.color.threshold_inactive));
            }
            if (titleView != null) {
                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.threshold_inactive));
            }
        }
    }

    public void setState(SensorState state) {
        setState(state.getValue());
    }
}

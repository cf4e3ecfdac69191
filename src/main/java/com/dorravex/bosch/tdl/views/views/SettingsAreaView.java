/*
 * Settings group block with a title, an optional subtitle and one of two grey separator lines, all
 * set once from XML attributes in the constructor. setEnabled also greys the title so the block
 * looks disabled.
 */
package com.dorravex.bosch.tdl.views.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bosch_connectivity.tdl.R;

public class SettingsAreaView extends RelativeLayout {

    /**
     * Values of the areaLine attribute: 1 shows the first line and 2 the second.
     */
    private static final int LINE_01 = 1;
    private static final int LINE_02 = 2;
    private TextView titleView;
    private TextView subTitleView;
    private View line01View;
    private View line02View;


    public SettingsAreaView(Context context) {
        this(context, null);
    }

    public SettingsAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.settings_area, this);
        titleView = findViewById(R.id.endpoint_title);
        subTitleView = findViewById(R.id.sub_title);
        line01View = findViewById(R.id.line_01);
        line02View = findViewById(R.id.line_02);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsAreaView);
        setTitle(a.getString(R.styleable.SettingsAreaView_areaTitle));
        setSubTitle(a.getString(R.styleable.SettingsAreaView_areaSubtitle));
        // Without an areaLine attribute the first line is shown.
        setLine(a.getInt(R.styleable.SettingsAreaView_areaLine, LINE_01));
        a.recycle();
    }

    private void setSubTitle(String subTitle) {
        if (subTitleView != null) {
            subTitleView.setText(subTitle);
            // A null or empty subtitle removes the view from the layout instead of leaving a blank
            // row.
            subTitleView.setVisibility(TextUtils.isEmpty(subTitle) ? GONE : VISIBLE);
        }
    }

    private void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Exactly one line is visible for 1 or 2; any other value, such as 0, hides both.
     */
    private void setLine(int greyline) {
        switch (greyline) {
            case LINE_01:
                if (line01View != null) {
                    line01View.setVisibility(View.VISIBLE);
                }
                if (line02View != null) {
                    line02View.setVisibility(View.GONE);
                }
                break;
            case LINE_02:
                if (line01View != null) {
                    line01View.setVisibility(View.GONE);
                }
                if (line02View != null) {
                    line02View.setVisibility(View.VISIBLE);
                }
                break;
            default:
                if (line01View != null) {
                    line01View.setVisibility(View.GONE);
                }
                if (line02View != null) {
                    line02View.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * The title turns black when enabled and the platform dark gray when disabled; only the title
     * changes color, and the subtitle keeps its look.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (titleView != null) {
            titleView.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.black : android.R.color.darker_gray));
        }
        super.setEnabled(enabled);
    }
}

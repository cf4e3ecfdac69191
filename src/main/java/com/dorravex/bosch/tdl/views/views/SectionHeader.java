/*
 * Section title bar inflated from its own layout; its text comes from the sectionTitle XML
 * attribute or from setTitle with a string or a string resource.
 */
package com.dorravex.bosch.tdl.views.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch_connectivity.tdl.R;

public class SectionHeader extends LinearLayout {

    private TextView titleView;


    public SectionHeader(Context context) {
        this(context, null);
    }

    public SectionHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.secton_header, this);
        titleView = findViewById(R.id.endpoint_title);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SectionHeader);
        setTitle(a.getString(R.styleable.SectionHeader_sectionTitle));
        // The TypedArray is recycled only after the title has been read from it.
        a.recycle();
    }

    /**
     * Does nothing when the layout has no title view.
     */
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }
}

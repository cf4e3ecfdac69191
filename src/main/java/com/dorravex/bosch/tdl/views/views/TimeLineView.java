/*
 * Shows a time range as a from row and a to row, each split into a long-form date and a short
 * time. Both are formatted for the locale that AppUtils returns for the context.
 */
package com.dorravex.bosch.tdl.views.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.util.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeLineView extends RelativeLayout {

    private DateFormat dateFormat;
    private DateFormat timeFormat;
    private TextView fromDateView;
    private TextView fromTimeView;
    private TextView toDateView;
    private TextView toTimeView;


    public TimeLineView(Context context) {
        this(context, null);
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.timeline, this);
        // The formats are built once here, so they keep the locale read at construction for the
        // life of the view.
        dateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG, AppUtils.getLocale(getContext()));
        timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, AppUtils.getLocale(getContext()));
        fromDateView = findViewById(R.id.from_date);
        fromTimeView = findViewById(R.id.from_time);
        toDateView = findViewById(R.id.to_date);
        toTimeView = findViewById(R.id.to_time);
    }

    /**
     * The value is taken as epoch milliseconds and wrapped in a Date for formatting.
     */
    public void setFrom(long millis) {
        setFrom(new Date(millis));
    }

    /**
     * The same instant fills both the date and the time text views; a missing view is skipped.
     */
    public void setFrom(Date from) {
        if (fromDateView != null) {
            fromDateView.setText(dateFormat.format(from));
        }
        if (fromTimeView != null) {
            fromTimeView.setText(timeFormat.format(from));
        }
    }

    /**
     * Same conversion as setFrom, filling the to row instead.
     */
    public void setTo(long millis) {
        setTo(new Date(millis));
    }

    public void setTo(Date to) {
        if (toDateView != null) {
            toDateView.setText(dateFormat.format(to));
        }
        if (toTimeView != null) {
            toTimeView.setText(timeFormat.format(to));
        }
    }
}

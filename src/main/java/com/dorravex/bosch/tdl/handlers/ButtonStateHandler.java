package com.dorravex.bosch.tdl.handlers;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dorravex.bosch.tdl.util.AppUtils;

import java.lang.ref.WeakReference;

/**
 * Enables or disables a view on request. A second view, passed as a weak
 * reference in the message object, is shown while the first one is disabled
 * and hidden when it is enabled again.
 */
public class ButtonStateHandler extends Handler {

	private WeakReference<View> viewRef;

	/**
	 * The view is held weakly so a pending message does not keep it alive.
	 */
	public ButtonStateHandler(View view) {
		this.viewRef = new WeakReference<View>(view);
	}

	@Override
	public void handleMessage(Message msg) {

		// Either view may have been collected, so each one is checked for null before use.
		View view = viewRef.get();
		Object o = msg.obj;

		View secondView = null;

		// Any other obj, including null, leaves the second view untouched.
		if (o instanceof WeakReference<?>) {
			@SuppressWarnings("unchecked")
			WeakReference<View> wr = (WeakReference<View>) o;
			secondView = wr.get();
		}

		switch (msg.what) {
		case 0:
			/*
			 * enable the view again, clear its text and hide the second view.
			 */
			if (view != null) {
				view.setEnabled(true);
				if (view instanceof TextView) {
					((TextView)view ).setText(null);
					// This is called only for text views, after their text has been cleared.
					AppUtils.onViewReset(view.getContext()) ;
				}
				if (secondView != null) {
					secondView.setVisibility(View.GONE);
				}
			}
			break;
		case 1:
			/*
			 * disable the view and show the second view.
			 */
			if (view != null) {
				view.setEnabled(false);
				if (secondView != null) {
					secondView.setVisibility(View.VISIBLE);
				}
			}
			break;
		// Other codes go to Handler's default handling.
		default:
			super.handleMessage(msg);
		}
	}

}

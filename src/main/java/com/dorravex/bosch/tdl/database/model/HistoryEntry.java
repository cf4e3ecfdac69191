/*
 * In-memory view of one history row: its id, display and folder names, violation, new and uploaded
 * flags, and a creation timestamp. Every field except the selection flag is fixed at construction.
 * getUri derives the row's content URI from its id, and the timestamp is exposed as a calendar or
 * as a presence check.
 */
package com.dorravex.bosch.tdl.database.model;

import android.net.Uri;
import android.util.Log;

import com.dorravex.bosch.tdl.provider.HistoryContract;

import java.util.GregorianCalendar;

public class HistoryEntry {

	private final long id;
	private final boolean hasViolation;
	private final String displayName;
	/**
	 * This is the only mutable field and is changed by setSelected. The history table has no
	 * column for it.
	 */
	private boolean selected = false;
	/**
	 * Epoch milliseconds. A value of 0 means no timestamp, which is what hasTimestamp checks.
	 */
	private final long timestamp;
	private final boolean newFlag;
	private final String folderName;
	private final boolean uploaded;

	public boolean isUploaded() {
		return uploaded;
	}

	public HistoryEntry(long id, String displayName) {
		// The short form gives no violation, timestamp 0 (so hasTimestamp is false), not new, not
		// uploaded, and an empty folder name.
		this(id, displayName, false, 0, false, false,"");
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getFolderName() {
		return folderName;
	}

	public long getId() {
		return id;
	}

	public boolean isSelected() {
		return selected;
	}

	public GregorianCalendar getTimestampCalendar() {
		// A new calendar in the default time zone is built on each call, so callers can change it
		// without affecting the entry. Timestamp 0 gives the epoch start.
		GregorianCalendar g = (GregorianCalendar) GregorianCalendar.getInstance();
		g.setTimeInMillis(timestamp);
		return g;
	}

	public Uri getUri() {
		// For example, id 42 yields CONTENT_URI/data/42.
		return HistoryContract.CONTENT_URI.buildUpon()
				.appendPath("data").appendPath(String.valueOf(id)).build();
	}

	public boolean hasTimestamp() {
		return timestamp != 0;
	}

	public boolean isViolation() {
		return hasViolation;
	}

	public boolean isNewFlag() {
		return newFlag;
	}

	public HistoryEntry(long id, String displayName, boolean hasViolation,
			long timestamp, boolean newFlag, boolean uploaded,String folderName) {
		Log.d("HistoryD", "uriuri id :" + id);

		this.id = id;
		this.displayName = displayName;
		this.hasViolation = hasViolation;
		this.timestamp = timestamp;
		this.newFlag = newFlag;
		this.uploaded = uploaded;
		this.folderName = folderName;
	}

	/**
	 * Returns the value it was just given.
	 */
	public boolean setSelected(boolean selected) {
		this.selected = selected;
		return selected;

	}

}

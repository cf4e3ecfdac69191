/*
 * Only afterTextChanged acts: it copies the field's whole final text on every edit, not just the
 * changed range, so the item always holds the complete content.
 */
package com.dorravex.bosch.tdl.textwatchers;

import android.text.Editable;
import android.text.TextWatcher;

import com.dorravex.bosch.tdl.adapters.ChangeSetupAdapter;

/**
 * Writes the entered text back into its list row, so a rebound row shows what was typed. The row
 * may be null when the field is not part of a list.
 */
public class BaseTextWatcher implements TextWatcher {

    private final ChangeSetupAdapter.SetupItem item;

    public BaseTextWatcher(ChangeSetupAdapter.SetupItem item) {
        this.item = item;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A null item turns the watcher into a no-op instead of throwing.
        if (item != null)
            item.setText(s.toString());
    }
}

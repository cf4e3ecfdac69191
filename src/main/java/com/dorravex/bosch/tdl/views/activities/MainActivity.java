/*
 * Hosts one fragment container and keeps the toolbar, the section bar and the options menu in step
 * with what it shows. Sections replace the container through showSection, which empties the back
 * stack, while openPresets pushes the preset list onto it. Back-stack changes and fragment
 * callbacks such as setToolbar, setHasSelection or setScanState update fields, and applyToolbar
 * and onPrepareOptionsMenu derive the visible UI from those fields. The selection and toolbar
 * fields go into the saved bundle and are applied again after recreation, and menu actions are
 * forwarded to the fragment found by tag or by container.
 */
package com.dorravex.bosch.tdl.views.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.loader.NewCountLoader;
import com.dorravex.bosch.tdl.provider.HistoryContract;
import com.dorravex.bosch.tdl.receiver.BluetoothChangeReceiver;
import com.dorravex.bosch.tdl.receiver.LocationChangeReceiver;
import com.dorravex.bosch.tdl.services.TDLGcmRegistrationIntentService;
import com.dorravex.bosch.tdl.views.fragments.ConnectFragment;
import com.dorravex.bosch.tdl.views.fragments.HistoryListFragment;
import com.dorravex.bosch.tdl.views.fragments.HistoryTabsFragment;
import com.dorravex.bosch.tdl.views.fragments.LoginFragment;
import com.dorravex.bosch.tdl.views.fragments.PresetListFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher screen. The section bar switches between the logger scan (ConnectFragment), the
 * downloaded logs (HistoryTabsFragment), the presets (PresetListFragment, also opened from My TDL)
 * and My TDL (LoginFragment). The toolbar carries search / scan again on the scan results and
 * edit, share and delete for logs and presets. The History section shows how many logs are not
 * opened yet (NewCountLoader).
 */
public class MainActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Integer> {

    /**
     * Tab positions in the order onCreate adds them; SECTION_PRESETS is a tab but is never stored
     * in section.
     */
    static final int SECTION_CONNECT = 0;
    static final int SECTION_HISTORY = 1;
    static final int SECTION_PRESETS = 2;
    static final int SECTION_MY_TDL = 3;

    private Toolbar toolbar;
    private TabLayout sectionTabs;
    /**
     * Set while syncSectionTab selects a tab itself, so the listener does not take that for a user
     * switch and replace the page again.
     */
    private boolean ignoreTabEvents;

    /**
     * Created once per activity and registered only between onStart and onStop.
     */
    private final BluetoothChangeReceiver bluetoothReceiver = new BluetoothChangeReceiver();
    private final LocationChangeReceiver locationReceiver = new LocationChangeReceiver();

    /** Shown top level section: SECTION_CONNECT, SECTION_HISTORY or SECTION_MY_TDL. */
    private int section = SECTION_CONNECT;

    // toolbar state
    private String toolbarTitle;
    /**
     * When true, applyToolbar ignores toolbarTitle and shows the section's own title.
     */
    private boolean defaultTitle = true;
    /**
     * Drawable resource of the navigation icon; 0 means no icon.
     */
    private int navigationIcon;
    /**
     * Only setToolbar with navigation turns the bar off, and resetToolbar turns it back on.
     */
    private boolean sectionsVisible = true;

    // selection state of the log or preset list
    private boolean editMode;
    private boolean hasSelection;
    /**
     * Positions chosen in the log or preset list while editing; saved across recreation and handed
     * back to the fragment in restoreState.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Log tab index; tab 1 also limits setHasEntries to logs with a violation.
     */
    private int selectedTab;
    private boolean selectionMode;

    /**
     * hasEntries drives the edit action on History, editEnabled the one on the preset list.
     */
    private boolean hasEntries;
    private boolean editEnabled;

    // scan page state: true while the scan button shows, false while results are listed
    private boolean scanState = true;
    /**
     * True while ConnectFragment reports itself resumed; search and rescan need it together with
     * listed results.
     */
    private boolean connectActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // In edit mode the navigation icon ends the selection instead of going back.
        toolbar.setNavigationOnClickListener(v -> {
            if (editMode) {
                leaveEditMode();
            } else {
                onBackPressed();
            }
        });

        sectionTabs = findViewById(R.id.main_tabs);
        sectionTabs.addTab(sectionTabs.newTab().setText(R.string.main_section_connect));
        sectionTabs.addTab(sectionTabs.newTab().setText(R.string.main_section_history));
        sectionTabs.addTab(sectionTabs.newTab().setText(R.string.preset_button_name));
        sectionTabs.addTab(sectionTabs.newTab().setText(R.string.main_section_mytdl));
        // The presets tab opens the list over the current page; the other tabs replace the
        // section.
        sectionTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (!ignoreTabEvents) {
                    if (tab.getPosition() == SECTION_PRESETS) {
                        openPresets();
                    } else {
                        showSection(tab.getPosition());
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Keeps the section bar and toolbar right after back pops a pushed page such as the preset
        // list.
        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);

        // A fresh start opens the scan section; after recreation the fragment manager has restored
        // the pages, so only the fields are read back.
        if (savedInstanceState == null) {
            showSection(SECTION_CONNECT);
            // The service needs the Firebase app that google-services configures (its constructor
            // throws without one); a build without that configuration has no push token to send.
            if (!FirebaseApp.getApps(this).isEmpty()) {
                startService(new Intent(this, TDLGcmRegistrationIntentService.class));
            }
        } else {
            restoreState(savedInstanceState);
        }

        // BLE scans find nothing without location access.
        checkLocationPermission(toolbar);

        // Loads again each time this screen starts (after a download or an opened log) and on
        // "update_data" (logs deleted).
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Integer> onCreateLoader(int id, Bundle args) {
        return new NewCountLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Integer> loader, Integer count) {
        // count is the number of unopened logs; 0 shows the plain title.
        sectionTabs.getTabAt(SECTION_HISTORY).setText(count > 0
                ? getString(R.string.main_section_history_new, count) : getString(R.string.main_section_history));
    }

    @Override
    public void onLoaderReset(Loader<Integer> loader) {
    }

    private void restoreState(Bundle state) {
        // The defaults match the field initializers, so keys missing from the bundle give the same
        // state as a fresh start.
        section = state.getInt("section", SECTION_CONNECT);
        editMode = state.getBoolean("edit_mode");
        hasSelection = state.getBoolean("has_selection");
        ArrayList<Integer> positions = state.getIntegerArrayList("selected_positions");
        // Never leaves selectedPositions null, because later code clears and saves it directly.
        selectedPositions = positions != null ? positions : new ArrayList<>();
        selectedTab = state.getInt("selected_tab");
        selectionMode = state.getBoolean("selection_mode");
        toolbarTitle = state.getString("toolbar_title");
        defaultTitle = state.getBoolean("default_title", true);
        navigationIcon = state.getInt("navigation_icon");
        sectionsVisible = state.getBoolean("sections_visible", true);
        scanState = state.getBoolean("scan_state", true);

        // The fragments are restored by the fragment manager; hand them the kept selection.
        if (editMode) {
            // The container fragment decides: a preset list there takes the selection, otherwise
            // the log tabs found by tag do.
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            HistoryTabsFragment historyTabs = findHistoryTabs();
            if (current instanceof PresetListFragment) {
                ((PresetListFragment) current).restoreSelection(selectedPositions);
            } else if (historyTabs != null) {
                historyTabs.setSelectedPositions(this, selectedPositions);
            }
        }
        // Brings the bar selection and toolbar in line with the restored fields without firing the
        // tab listener.
        syncSectionTab();
        applyToolbar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        HistoryTabsFragment historyTabs = findHistoryTabs();
        // The tab fragment holds the current tab and selection mode, so they are read just before
        // saving.
        if (historyTabs != null) {
            selectedTab = historyTabs.getSelectedTab();
            selectionMode = historyTabs.getSelectionMode();
        }
        outState.putInt("section", section);
        outState.putBoolean("edit_mode", editMode);
        outState.putBoolean("has_selection", hasSelection);
        outState.putIntegerArrayList("selected_positions", selectedPositions);
        outState.putInt("selected_tab", selectedTab);
        outState.putBoolean("selection_mode", selectionMode);
        outState.putString("toolbar_title", toolbarTitle);
        outState.putBoolean("default_title", defaultTitle);
        outState.putInt("navigation_icon", navigationIcon);
        outState.putBoolean("sections_visible", sectionsVisible);
        outState.putBoolean("scan_state", scanState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bluetooth and location changes are reported on the bus while the app is in front.
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(locationReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(locationReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The "Open log" action of a finished download comes back here with progress 1.
        FirmwareBleManager manager = FirmwareBleManager.getInstance();
        // Progress is reset to 0 first, so resuming again later does not reopen History.
        if (manager.getProgress() == 1) {
            manager.setProgress(0);
            showSection(SECTION_HISTORY);
        }
    }

    @Override
    public void onBackPressed() {
        if (editMode) {
            leaveEditMode();
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0 && section != SECTION_CONNECT) {
            showSection(SECTION_CONNECT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Replaces the content with the top level page of a section and drops any sub page and
     * selection.
     */
    private void showSection(int newSection) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A transaction after the state is saved would throw, so the switch is dropped instead.
        if (fragmentManager.isStateSaved()) {
            return;
        }
        Fragment fragment;
        String tag;
        switch (newSection) {
            case SECTION_HISTORY:
                // The log tabs open on selectedTab, the tab remembered from before.
                fragment = HistoryTabsFragment.newInstance(false, selectedTab);
                tag = HistoryTabsFragment.getFragmentTag();
                break;
            case SECTION_MY_TDL:
                fragment = LoginFragment.newInstance();
                tag = LoginFragment.getFragmentTag();
                break;
            default:
                // Any other value, SECTION_PRESETS included, falls back to the scan section.
                newSection = SECTION_CONNECT;
                fragment = ConnectFragment.newInstance();
                tag = ConnectFragment.getFragmentTag();
                break;
        }
        // Pops every pushed page, such as the preset list, before the replace, so back from the
        // new section cannot return to it.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        section = newSection;
        // Cleared before resetToolbar so that the log selection toolbar is not kept.
        clearSelectionState();
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
        resetToolbar();
        syncSectionTab();
    }

    /**
     * A page came back from under the presets gets its default toolbar again. The log selection
     * list keeps the selection toolbar (see resetToolbar).
     */
    private void onBackStackChanged() {
        syncSectionTab();
        // While the preset list stays on top it keeps the toolbar it set itself.
        if (findShownPresets() == null) {
            resetToolbar();
        }
    }

    /**
     * Selects the section bar entry of the shown page without acting on it.
     */
    private void syncSectionTab() {
        // A preset list in the container marks the presets tab, even though section still names
        // the page beneath it.
        int position = getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PresetListFragment
                ? SECTION_PRESETS : section;
        TabLayout.Tab tab = sectionTabs.getTabAt(position);
        if (tab != null && !tab.isSelected()) {
            // select fires onTabSelected at once, so the flag must be set around the call.
            ignoreTabEvents = true;
            tab.select();
            ignoreTabEvents = false;
        }
    }

    private void clearSelectionState() {
        editMode = false;
        hasSelection = false;
        selectedPositions.clear();
    }

    private HistoryTabsFragment findHistoryTabs() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(HistoryTabsFragment.getFragmentTag());
        return fragment instanceof HistoryTabsFragment ? (HistoryTabsFragment) fragment : null;
    }

    private ConnectFragment findConnect() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ConnectFragment.getFragmentTag());
        // Only a ConnectFragment that still has its view counts, so menu actions never reach one
        // whose view is gone.
        return fragment instanceof ConnectFragment && fragment.getView() != null ? (ConnectFragment) fragment : null;
    }

    private PresetListFragment findShownPresets() {
        // Looked up by container rather than tag: only a preset list currently in the container
        // counts.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof PresetListFragment ? (PresetListFragment) fragment : null;
    }

    // ---- toolbar -------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The field filters the found loggers on every keystroke as well as on submit.
        SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.action_search));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    filterLoggers(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    filterLoggers(newText);
                    return true;
                }
            });
        }
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search clears the filter and lists all loggers again.
                ConnectFragment connect = findConnect();
                if (connect != null) {
                    connect.clearSearching();
                    connect.refreshList();
                }
                return true;
            }
        });
        return true;
    }

    private void filterLoggers(String text) {
        ConnectFragment connect = findConnect();
        if (connect != null) {
            connect.showLoggerResults(text);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean presetsShown = findShownPresets() != null;
        boolean historyShown = section == SECTION_HISTORY && !presetsShown;
        // Search and rescan show only on the scan section, with the connect page active and
        // results listed rather than the scan button.
        boolean resultsShown = section == SECTION_CONNECT && !presetsShown && connectActive && !scanState;

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // An open search is collapsed before it is hidden, so the collapse listener clears its
        // filter.
        if (!resultsShown && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
        searchItem.setVisible(resultsShown);
        menu.findItem(R.id.action_rescan).setVisible(resultsShown);

        // Edit shows outside edit mode when the shown log tab has rows or the preset list allows
        // editing.
        menu.findItem(R.id.action_edit).setVisible(!editMode
                && ((historyShown && hasEntries) || (presetsShown && editEnabled)));

        MenuItem share = menu.findItem(R.id.action_share);
        share.setVisible(editMode && historyShown);
        // Share and delete stay visible in edit mode but disabled until something is selected;
        // share appears only for logs.
        share.setEnabled(hasSelection);
        MenuItem delete = menu.findItem(R.id.action_delete);
        delete.setVisible(editMode);
        delete.setEnabled(hasSelection);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_rescan) {
            ConnectFragment connect = findConnect();
            if (connect != null) {
                // Rescan hands back to the scan page, which restarts its own scan.
                connect.resetScan();
            }
            return true;
        } else if (id == R.id.action_edit) {
            enterEditMode();
            return true;
        } else if (id == R.id.action_share) {
            HistoryTabsFragment historyTabs = findHistoryTabs();
            if (historyTabs != null) {
                historyTabs.shareSubFragmentSelection(this);
            }
            return true;
        } else if (id == R.id.action_delete) {
            // The preset list is checked first: it sits over the log tabs, which may still be
            // found by tag beneath it.
            PresetListFragment presets = findShownPresets();
            HistoryTabsFragment historyTabs = findHistoryTabs();
            if (presets != null) {
                presets.deleteSelected(this);
            } else if (historyTabs != null) {
                historyTabs.deleteSubFragmentSelection(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void applyToolbar() {
        if (toolbar == null) {
            return;
        }
        String title = toolbarTitle;
        // The section title is used when defaultTitle is set or no title was given; the scan
        // section shows the app name.
        if (defaultTitle || TextUtils.isEmpty(title)) {
            title = getString(section == SECTION_HISTORY ? R.string.main_section_history
                    : section == SECTION_MY_TDL ? R.string.main_section_mytdl : R.string.app_name);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        if (navigationIcon != 0) {
            toolbar.setNavigationIcon(navigationIcon);
        } else {
            toolbar.setNavigationIcon(null);
        }
        sectionTabs.setVisibility(sectionsVisible ? View.VISIBLE : View.GONE);
        // The menu reads the same fields, so it is rebuilt with every toolbar change.
        invalidateOptionsMenu();
    }

    /**
     * Default toolbar of a top level page: section title, no navigation icon, section bar shown.
     * While logs are being selected the selection toolbar stays.
     */
    public void resetToolbar() {
        // History in edit mode keeps its title and icon; the stored fields are only applied again.
        if (editMode && section == SECTION_HISTORY && findShownPresets() == null) {
            applyToolbar();
            return;
        }
        clearSelectionState();
        toolbarTitle = null;
        defaultTitle = true;
        navigationIcon = 0;
        sectionsVisible = true;
        applyToolbar();
    }

    /**
     * @param title          toolbar title
     * @param defaultTitle   whether the section title shows instead of title
     * @param showNavigation whether navigationIcon is shown; such a sub page hides the section bar
     * @param navigationIcon drawable of the navigation icon, closing or going back
     */
    public void setToolbar(String title, boolean defaultTitle, boolean showNavigation, int navigationIcon) {
        this.toolbarTitle = title;
        this.defaultTitle = defaultTitle;
        // Without navigation 0 is stored, which applyToolbar turns into no icon.
        this.navigationIcon = showNavigation ? navigationIcon : 0;
        if (showNavigation) {
            sectionsVisible = false;
        }
        applyToolbar();
    }

    /**
     * History asks for the section bar to hide, My TDL for it to show. The bar stays on every top
     * level page, so that each section can be reached from the others; only sub pages hide it
     * (setToolbar with navigation).
     */
    public void setTabsVisible(boolean visible) {
        applyToolbar();
    }

    /**
     * Called by My TDL when it shows: its default toolbar.
     */
    public void updateToolbar(boolean showSections) {
        // section is set before resetToolbar so that the My TDL title is chosen.
        section = SECTION_MY_TDL;
        resetToolbar();
        setTabsVisible(showSections);
        syncSectionTab();
    }

    // ---- edit mode -----------------------------------------------------------------------------

    public boolean isEditMode() {
        return editMode;
    }

    private void enterEditMode() {
        PresetListFragment presets = findShownPresets();
        HistoryTabsFragment historyTabs = findHistoryTabs();
        if (presets != null) {
            // Every edit starts with an empty selection.
            clearSelectionState();
            editMode = true;
            presets.showEditMode();
        } else if (historyTabs != null) {
            clearSelectionState();
            editMode = true;
            historyTabs.setSelectionMode(true);
            historyTabs.showEditToolbar();
        }
        invalidateOptionsMenu();
    }

    private void leaveEditMode() {
        PresetListFragment presets = findShownPresets();
        if (presets != null) {
            clearSelectionState();
            presets.clearSelection();
            presets.showNormalMode();
        } else {
            HistoryTabsFragment historyTabs = findHistoryTabs();
            if (historyTabs != null) {
                historyTabs.clearSubFragmentSelections(this);
                historyTabs.applySelectionModeToPage(false);
                historyTabs.showDefaultToolbar();
                // Remembers the shown tab so that showSection rebuilds the tabs on it.
                selectedTab = historyTabs.getSelectedTab();
            }
            clearSelectionState();
            // The log list was put over the tabs with a back stack entry; the tabs are built anew
            // on the tab the user was on.
            showSection(SECTION_HISTORY);
        }
        invalidateOptionsMenu();
    }

    public void setEditEnabled(boolean enabled) {
        editEnabled = enabled;
        invalidateOptionsMenu();
    }

    public void setSelectedPositions(List<Integer> positions) {
        // Copied so later changes to the caller's list do not alter the selection that is saved.
        selectedPositions = new ArrayList<>(positions);
    }

    public void setHasSelection(boolean hasSelection) {
        this.hasSelection = hasSelection;
        invalidateOptionsMenu();
    }

    /**
     * The selected presets were deleted: back to the plain list, which reloads by itself.
     */
    public void reloadPresets() {
        clearSelectionState();
        PresetListFragment presets = findShownPresets();
        if (presets != null) {
            presets.showNormalMode();
        }
        invalidateOptionsMenu();
    }

    // ---- history -------------------------------------------------------------------------------

    /**
     * Each log list tells whether it has rows when it loads, the page the pager keeps aside as well,
     * in no fixed order. The edit action follows the logs of the shown tab: all, or those with a
     * violation.
     */
    public void setHasEntries(boolean hasEntries) {
        // The value comes from a count of the stored logs, so whichever list reports last cannot
        // leave a stale answer; tab 1 counts only logs with a violation.
        try (Cursor logs = getContentResolver().query(HistoryContract.CONTENT_URI.buildUpon().appendPath("data").build(),
                null, selectedTab == 1 ? "has_violation != 0" : null, null, null)) {
            // A null cursor counts as no entries; try-with-resources closes the cursor.
            this.hasEntries = logs != null && logs.getCount() > 0;
        }
        invalidateOptionsMenu();
    }

    public void setSelectedTab(int tab) {
        selectedTab = tab;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * The selected logs were deleted: the lists are reloaded. The edit list's onComplete posts
     * refreshHistory; a reload from here would hand the lists the positions the adapter still holds
     * until this call returns.
     */
    public void onItemsDeleted() {
        // The kept positions point to rows that are gone.
        selectedPositions.clear();
        HistoryTabsFragment historyTabs = findHistoryTabs();
        if (historyTabs != null) {
            historyTabs.refreshSubFragment(this);
        }
    }

    /**
     * Reloads every shown log list: the selection list and the pages of the tabs.
     */
    public void refreshHistory() {
        // The list is copied because the tab pages, kept by the tab fragment's child manager
        // rather than the activity's, are added to it.
        List<Fragment> fragments = new ArrayList<>(getSupportFragmentManager().getFragments());
        HistoryTabsFragment historyTabs = findHistoryTabs();
        if (historyTabs != null && historyTabs.isAdded()) {
            fragments.addAll(historyTabs.getChildFragmentManager().getFragments());
        }
        for (Fragment fragment : fragments) {
            // isAdded skips fragments that are being removed.
            if (fragment instanceof HistoryListFragment && fragment.isAdded()) {
                ((HistoryListFragment) fragment).refresh();
            }
        }
    }

    // ---- scan ----------------------------------------------------------------------------------

    /**
     * @param scanning true while the scan button shows, false once results are listed
     */
    public void setScanState(boolean scanning) {
        scanState = scanning;
        invalidateOptionsMenu();
    }

    /**
     * A device screen is opening: the scan page went back to its scan button.
     */
    public void onDisconnected() {
        // Same effect as setScanState(true).
        scanState = true;
        invalidateOptionsMenu();
    }

    public void onConnectPaused(boolean paused) {
        // Paused and resumed set the same flag from opposite sides.
        connectActive = !paused;
        invalidateOptionsMenu();
    }

    public void onConnectResumed(boolean resumed) {
        connectActive = resumed;
        invalidateOptionsMenu();
    }

    // ---- presets -------------------------------------------------------------------------------

    /**
     * Shows the preset list, with its "add" row, over the current page; back returns to it.
     */
    public void openPresets() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Dropped after the state is saved, as in showSection.
        if (fragmentManager.isStateSaved()) {
            return;
        }
        clearSelectionState();
        // Unlike showSection the back stack is kept and this replace is added to it, so back
        // returns to the page beneath.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, PresetListFragment.newInstance(true), PresetListFragment.getFragmentTag())
                .addToBackStack(null)
                .commit();
    }
}

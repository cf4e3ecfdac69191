package com.dorravex.bosch.tdl.main;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainExploreTest {
    void p(Object o) { System.out.println("XX " + o); }

    void dump(MainActivity a) {
        ShadowLooper.idleMainLooper();
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        p("frag=" + (f == null ? null : f.getClass().getSimpleName()) + " title=" + a.getSupportActionBar().getTitle()
          + " tabs=" + (a.findViewById(R.id.main_tabs).getVisibility() == View.VISIBLE)
          + " sel=" + ((TabLayout) a.findViewById(R.id.main_tabs)).getSelectedTabPosition()
          + " edit=" + a.isEditMode() + " back=" + a.getSupportFragmentManager().getBackStackEntryCount());
        Menu m = ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        if (m != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < m.size(); i++) if (m.getItem(i).isVisible()) sb.append(m.getItem(i).getTitle()).append(m.getItem(i).isEnabled() ? "" : "(off)").append(",");
            p("menu=" + sb);
        }
    }

    void clickNav(androidx.appcompat.widget.Toolbar tb) {
        for (int i = 0; i < tb.getChildCount(); i++) if (tb.getChildAt(i) instanceof android.widget.ImageButton) { tb.getChildAt(i).performClick(); return; }
        p("no nav button");
    }
    androidx.recyclerview.widget.RecyclerView findRv(View v) {
        if (v instanceof androidx.recyclerview.widget.RecyclerView) return (androidx.recyclerview.widget.RecyclerView) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { androidx.recyclerview.widget.RecyclerView r = findRv(((android.view.ViewGroup) v).getChildAt(i)); if (r != null) return r; }
        return null;
    }
    @Test
    public void explore() throws Exception {
        p("bt enabled=" + BluetoothAdapter.getDefaultAdapter().isEnabled());
        p("firebase apps=" + FirebaseApp.getApps(RuntimeEnvironment.getApplication()));
        ContentValues v = new ContentValues();
        v.put("display_name", "Log 1"); v.put("folder_name", "f1"); v.put("timestamp_create", 1L);
        v.put("has_violation", false); v.put("new_yn", true); v.put("delete_yn", false); v.put("data_uploaded", false);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.bosch_connectivity.tdl.provider.history/data"), v);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity a = c.get();
        p("next started=" + shadowOf(a).getNextStartedActivity());
        p("started service=" + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        p("dialog=" + ShadowDialog.getLatestDialog());
        p("perm req=" + shadowOf(a).getLastRequestedPermission());
        dump(a);
        TabLayout tabs = a.findViewById(R.id.main_tabs);
        androidx.appcompat.widget.Toolbar tb = a.findViewById(R.id.toolbar);
        ContentValues pv = new ContentValues();
        pv.put("tdl_preset_name", "P1"); pv.put("frequency", ""); pv.put("configuration_items", "[]"); pv.put("timestamp_create", 1L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.bosch_connectivity.tdl.provider.presets/data"), pv);
        tabs.getTabAt(1).view.performClick(); dump(a);
        shadowOf(a).clickMenuItem(R.id.action_edit); dump(a);
        androidx.recyclerview.widget.RecyclerView rv = findRv(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView());
        p("rv children=" + (rv == null ? -1 : rv.getChildCount()));
        if (rv != null && rv.getChildCount() > 0) { rv.getChildAt(0).performClick(); dump(a); }
        shadowOf(a).clickMenuItem(R.id.action_share); dump(a); p("started=" + shadowOf(a).getNextStartedActivity());
        tb.getChildAt(tb.getChildCount()-1).toString();
        clickNav(tb); dump(a);
        a.onBackPressed(); dump(a);
        tabs.getTabAt(2).view.performClick(); dump(a);
        shadowOf(a).clickMenuItem(R.id.action_edit); dump(a);
        rv = findRv(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView());
        p("rv children=" + (rv == null ? -1 : rv.getChildCount()));
        if (rv != null && rv.getChildCount() > 0) { p("child0=" + rv.getChildAt(0)); rv.getChildAt(rv.getChildCount()-1).performClick(); dump(a); }
        clickNav(tb); dump(a);
        clickNav(tb); dump(a);
        tabs.getTabAt(3).view.performClick(); dump(a);
        a.findViewById(R.id.presetsButtonContainer).performClick(); dump(a);
        clickNav(tb); dump(a);
        a.onBackPressed(); dump(a);
    }
}

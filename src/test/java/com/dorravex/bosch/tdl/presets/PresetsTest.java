package com.dorravex.bosch.tdl.presets;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.database.PresetDao;
import com.dorravex.bosch.tdl.database.model.ConfigItem;
import com.dorravex.bosch.tdl.database.model.FrequencySetting;
import com.dorravex.bosch.tdl.database.model.Preset;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresetsTest {

    static Preset preset(String name, double tempLow, double tempHigh) {
        FrequencySetting f = new FrequencySetting();
        f.setName("0");
        f.setValue("10");
        List<ConfigItem> items = new ArrayList<>();
        items.add(item("TEMPERATURE", tempLow, tempHigh));
        items.add(item("HUMIDITY", 255, 255d));
        items.add(item("TILT_ANGLE", 255, null));
        items.add(item("SHOCK_MAX_ACCELERATION", 255, null));
        return new Preset(0, name, PresetDao.serializeFrequency(f), PresetDao.serializeConfigItems(items), 0, false);
    }

    static ConfigItem item(String name, double low, Double high) {
        ConfigItem c = new ConfigItem();
        c.setName(name);
        c.setLowerLimit(low);
        c.setUpperLimit(high);
        return c;
    }

    static MainActivity openPresets() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        MainActivity main = (MainActivity) Robolectric.buildActivity(cls, launch).setup().get();
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        tabs.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void explore() throws Exception {
        for (String n : new String[]{"beta", "Alpha", "avocado", "Charlie"}) {
            PresetDao.insertPreset(RuntimeEnvironment.getApplication(), preset(n, -10, 30));
        }
        MainActivity main = openPresets();
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        RecyclerView rv = main.findViewById(R.id.presetRecyclerView);
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("count " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            TextView t = c.findViewById(R.id.pinned_header);
            if (t == null) t = c.findViewById(R.id.preset_item_name);
            System.out.println(" row " + (t == null ? null : t.getText()));
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Object deco = rv.getItemDecorationAt(0);
        java.lang.reflect.Field f = deco.getClass().getDeclaredField("headerView");
        f.setAccessible(true);
        System.out.println("headerView " + f.get(deco) + " target " + main.getApplicationInfo().targetSdkVersion + " px " + Integer.toHexString(bitmap.getPixel(10, 130)));
        for (int y = 0; y < 800; y += 10) System.out.print(Integer.toHexString(bitmap.getPixel(20, y)) + " ");
        System.out.println();
        org.robolectric.util.ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, main.getApplicationInfo().targetSdkVersion));
        try { root.draw(new Canvas(bitmap)); System.out.println("no throw"); } catch (Exception e) { e.printStackTrace(System.out); }
    }

    static void waitFor(java.util.function.BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    @Test
    public void exploreCreate() throws Exception {
        MainActivity main = openPresets();
        main.findViewById(R.id.addPresetViewContainer).performClick();
        Intent next = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        System.out.println("next " + next + System.currentTimeMillis());
        com.dorravex.bosch.tdl.views.activities.PresetDetailsActivity details =
                Robolectric.buildActivity(com.dorravex.bosch.tdl.views.activities.PresetDetailsActivity.class, next).setup().get();
        RecyclerView rv = details.findViewById(R.id.recylcerView);
        waitFor(() -> rv.getAdapter() != null && !details.getSupportLoaderManager().hasRunningLoaders());
        System.out.println("T1 " + System.currentTimeMillis());
        layout(details);
        System.out.println("rows " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
        for (int i = 0; i < rv.getChildCount(); i++) {
            System.out.println(" row " + i + " " + rv.getChildAt(i) + " " + texts(rv.getChildAt(i)));
        }
        details.findViewById(R.id.continueButton).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("snack " + texts(details.getWindow().getDecorView()));
        System.out.println("T2 " + System.currentTimeMillis());
        layout(details);
        android.widget.EditText name = rv.getChildAt(1).findViewById(R.id.content);
        name.setText("Cold chain");
        rv.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.swipe_container).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("T3 " + System.currentTimeMillis());
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.NumberPicker np = d.findViewById(R.id.picker_max);
        np.setValue(33);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        layout(details);
        System.out.println(" tilt row " + texts(rv.findViewHolderForAdapterPosition(6).itemView));
        details.findViewById(R.id.continueButton).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("finishing " + details.isFinishing());
        android.database.Cursor c = main.getContentResolver().query(android.net.Uri.parse("content://com.bosch_connectivity.tdl.provider.presets/data"), null, null, null, null);
        while (c.moveToNext()) System.out.println(android.database.DatabaseUtils.dumpCurrentRowToString(c));
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.isShown()) b.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}

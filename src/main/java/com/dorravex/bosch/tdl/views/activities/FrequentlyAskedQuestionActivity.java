/*
 * Shows the FAQ layout with a toolbar whose back icon is tinted in the brand blue and triggers the
 * normal back behaviour. If the layout has no toolbar, only the content is shown.
 */
package com.dorravex.bosch.tdl.views.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.bosch_connectivity.tdl.R;

public class FrequentlyAskedQuestionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_back_blue);
            drawable.setColorFilter(getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
            toolbar.setNavigationIcon(drawable);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
            setTitle(R.string.faq);
        }
    }
}

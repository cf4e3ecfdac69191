/*
 * Shows the list of third-party licenses from the licenses XML resource under a toolbar whose
 * close icon acts as Back.
 */
package com.dorravex.bosch.tdl.views.activities;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.util.LogUtils;
import com.larswerkman.licenseview.LicenseView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class AcknowledgementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_licenses);

        final Toolbar mToolbar = findViewById(R.id.toolbar);
        if (null != mToolbar) {
            // When a toolbar is present, it also triggers BaseActivity's location-permission
            // check, which may show a dialog or a system request over this screen.
            checkLocationPermission(mToolbar);
            mToolbar.setNavigationIcon(R.drawable.ic_close_24dp);
            mToolbar.setNavigationOnClickListener(v -> onBackPressed());
            setTitle(R.string.acknowledgement);
        }

        LicenseView licenseView = findViewById(R.id.license_view);
        // A missing or unreadable licenses resource is only logged with an empty tag; the screen
        // still opens.
        try {
            licenseView.setLicenses(R.xml.licenses);
        } catch (Resources.NotFoundException | XmlPullParserException | IOException e) {
            LogUtils.logDebug("",e.getMessage());
        }
    }

}

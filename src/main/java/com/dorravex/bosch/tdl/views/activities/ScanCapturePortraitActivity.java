package com.dorravex.bosch.tdl.views.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Empty subclass of the barcode scanner's capture activity.
 */
public class ScanCapturePortraitActivity extends CaptureActivity {

}

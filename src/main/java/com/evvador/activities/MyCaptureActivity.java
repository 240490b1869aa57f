package com.evvador.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Scanner screen handed to IntentIntegrator.setCaptureActivity. It is the library's capture
 * screen under the app's own name, so the manifest can declare it with the app's orientation.
 */
public class MyCaptureActivity extends CaptureActivity {
}

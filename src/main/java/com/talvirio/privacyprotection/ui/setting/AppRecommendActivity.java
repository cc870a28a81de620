package com.talvirio.privacyprotection.ui.setting;

import android.app.Activity;

/**
 * App recommendations; its one caller is unused.
 */
public class AppRecommendActivity extends Activity {
}

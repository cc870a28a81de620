package com.talvirio.privacyprotection.ui.main;

import android.app.Activity;

/**
 * Parent of the main screens.
 */
public class BaseActivity extends Activity {
}

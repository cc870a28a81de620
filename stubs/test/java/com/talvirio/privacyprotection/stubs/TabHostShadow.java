// Test-only shadow of TabHost: Robolectric's addTab, then the indicator moved into the TabWidget as on a device.
package com.talvirio.privacyprotection.stubs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {

	@Implementation
	@Override
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		View indicator = ((ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
		if (indicator != null && getTabWidget() != null) {
			((ViewGroup) indicator.getParent()).removeView(indicator);
			getTabWidget().addView(indicator);
		}
	}
}

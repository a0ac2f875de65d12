/*
 * Shadow classes bound to framework types by @Implements, so that under Robolectric tab hosts
 * start their child activities the way the platform does. A shadow with no @Implementation of its
 * own adds nothing beyond its superclass. The activity shadows form one chain so that
 * ActivityGroup and TabActivity inherit the getParent lookup. The last class answers a platform
 * query that cannot run under Robolectric.
 */
package net.pelnolio.template.tabletemplate;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: lets Robolectric run the real TabActivity, ActivityGroup, TabHost and
 * getParent(), so tab intents launch their activities through the LocalActivityManager.
 */
public class HostShadows {
	@Implements(Activity.class)
	public static class ActivityRealParent extends ShadowActivity {
		@RealObject Activity real;

		@Implementation
		@Override
		protected Activity getParent() {
			Activity parent = super.getParent();
			// The stock shadow can report no parent for a child started by a LocalActivityManager.
			// The platform keeps that parent in Activity's private mParent field, which is read
			// here by reflection.
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(real, "mParent");
		}
	}

	/**
	 * Extends ActivityRealParent so that children of a group also get the mParent lookup.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ActivityRealParent {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// ActivityThread.performLaunchActivity (API 34+) asks this, and it fails under Robolectric
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandboxActivity {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Returning false sends every launched intent down the ordinary activity path.
			return false;
		}
	}
}

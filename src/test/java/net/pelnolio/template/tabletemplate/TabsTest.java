/*
 * Robolectric test of ChannelTabActivity built from the sample feed. It walks through tabs 0, 1, 4
 * and 3 in that order, with `Driver.idle()` after each switch. It checks which activity runs in
 * each tab, the navigation bar title, the selected tab's background colour, whether the right
 * button is attached, and the `b1` button.
 */
package net.pelnolio.template.tabletemplate;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import net.pelnolio.project.iphotoday.R;
import net.pelnolio.template.tabletemplate.template.ImageListActivity;
import net.pelnolio.template.tabletemplate.template.TableActivity;
import net.pelnolio.template.tabletemplate.template.TableXActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	@Rule
	public Driver.Feed feed = new Driver.Feed();

	/**
	 * Gives the colour of a ColorDrawable background and 0 for any other background, so unselected
	 * tabs can be compared with the selected colour.
	 */
	static int background(View view) {
		return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
	}

	@Test
	public void oneTabPerRootItemWithTitleColourAndTopButtons() throws Exception {
		ChannelTabActivity tabs = Driver.launch(Driver.launcherIntent());
		TabWidget widget = tabs.getTabHost().getTabWidget();
		// Expected tab titles, in tab order.
		String[] names = { "News", "Wide", "Find", "Gallery", "Topics" };
		assertEquals(names.length, widget.getTabCount());
		for (int i = 0; i < names.length; i++) {
			View tab = widget.getChildTabViewAt(i);
			assertEquals(names[i], ((TextView) tab.findViewById(android.R.id.title)).getText().toString());
			assertNotNull(((ImageView) tab.findViewById(android.R.id.icon)).getDrawable());
		}
		int selected = tabs.getColor(R.color.TabSelectedBackgroundColor);
		assertTrue(tabs.getCurrentActivity() instanceof TableActivity);
		assertEquals("Today's news", tabs.navigationBarTitle.getText().toString());
		assertEquals(selected, background(widget.getChildTabViewAt(0)));
		// On the first tab the right button sits in the navigation bar. On tab 1 it is detached
		// (parent null), not just hidden.
		assertSame(tabs.navigationBar, tabs.navigationRightButton.getParent());
		assertEquals(View.INVISIBLE, tabs.b1.getVisibility());

		tabs.getTabHost().setCurrentTab(1);
		// Lets pending work from the tab switch run before the checks.
		Driver.idle();
		assertTrue(tabs.getCurrentActivity() instanceof TableXActivity);
		assertEquals("Wide pictures", tabs.navigationBarTitle.getText().toString());
		assertEquals(selected, background(widget.getChildTabViewAt(1)));
		assertNotEquals(selected, background(widget.getChildTabViewAt(0)));
		assertNull(tabs.navigationRightButton.getParent());

		// The Topics tab hides the title and shows `b1` labelled "City".
		tabs.getTabHost().setCurrentTab(4);
		Driver.idle();
		assertEquals(View.INVISIBLE, tabs.navigationBarTitle.getVisibility());
		assertEquals(View.VISIBLE, tabs.b1.getVisibility());
		assertEquals("City", tabs.b1.getText().toString());

		// Going from Topics to Gallery checks that the title comes back and `b1` is hidden again.
		tabs.getTabHost().setCurrentTab(3);
		Driver.idle();
		assertTrue(tabs.getCurrentActivity() instanceof ImageListActivity);
		assertEquals(View.VISIBLE, tabs.navigationBarTitle.getVisibility());
		assertEquals(View.INVISIBLE, tabs.b1.getVisibility());
	}
}

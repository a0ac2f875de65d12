package net.pelnolio.template.tabletemplate;

import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.Map;

import net.pelnolio.project.iphotoday.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: serves the sample feed, sends the manifest's launcher intent, runs the loopers until
 * the tabs are up and prints what the screen shows. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Rule
	public Driver.Feed feed = new Driver.Feed();

	@Test
	public void start() throws Exception {
		ChannelTabActivity tabs = Driver.launch(Driver.launcherIntent());
		TabWidget widget = tabs.getTabHost().getTabWidget();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < widget.getTabCount(); i++) {
			TextView name = widget.getChildTabViewAt(i).findViewById(android.R.id.title);
			names.append(i == tabs.getTabHost().getCurrentTab() ? " [" + name.getText() + "]" : " " + name.getText());
		}
		System.out.println("Tabs:" + names);
		System.out.println("Title: " + tabs.navigationBarTitle.getText());
		Adapter rows = ((ListView) tabs.getCurrentActivity().findViewById(R.id.ListView01)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
			System.out.println("  " + row.get("ItemGroup") + " | " + row.get("ItemTitle") + " - " + row.get("ItemSummary"));
		}
	}
}

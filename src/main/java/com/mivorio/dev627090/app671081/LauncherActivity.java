/*
 * Two string arrays drive the launcher: launcher_titles fills the list, and launcher_classes
 * holds, at the same positions, the screens to start.
 */
package com.mivorio.dev627090.app671081;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the soundboards by their titles and opens the one tapped.
 */
public class LauncherActivity extends ActionBarListDashboardActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.launcher);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.launcher_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The tapped position indexes launcher_classes, so that array must match launcher_titles
		// item for item. Each entry is a full class name in this package.
		intent.setClassName(this, getResources().getStringArray(R.array.launcher_classes)[position]);
		startActivity(intent);
	}
}

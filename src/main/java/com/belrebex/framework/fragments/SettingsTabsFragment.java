package com.belrebex.framework.fragments;

import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.belrebex.railroads_android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the entries as an expandable list and swaps the selected entry's screen into
 * R.id.settingsScreen. A header entry becomes a group, and each following non-header entry becomes
 * a child of the last header.
 */
public class SettingsTabsFragment extends ScreenFragment implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

	/**
	 * An entry's index in this list is the ENTRY_ID stored in its row data, so entries must not be
	 * reordered once the view exists.
	 */
	public final ArrayList<SettingsEntry> entries = new ArrayList<>();
	public ExpandableListView listView;
	/**
	 * -1 means nothing is selected yet. onResume then selects the first entry.
	 */
	public int selectedIndex = -1;

	public SettingsTabsFragment() {
	}

	/**
	 * The first call also inserts a header with the same title, so the first real entry sits at
	 * index 1.
	 */
	public final void addEntry(int screenGroupId, int titleId, String titleKey) {
		if (entries != null) {
			// If there's no headers yet, we add a dummy header entry as expand/collapse layout does not list child entries without one
			if (entries.size() == 0) {
				SettingsEntry header = new SettingsEntry();
				header.header = true;
				header.titleRes = titleId;
				header.screenGroupId = 0;
				header.key = null;
				header.screen = null;
				entries.add(header);
			}

			SettingsEntry entry = new SettingsEntry();
			entry.titleRes = titleId;
			entry.screenGroupId = screenGroupId;
			entry.key = titleKey;
			entry.screen = null;

			entries.add(entry);
		}
	}

	public final void selectEntry(int entryId) {
		// If the entry is already selected, then skip it.
		if ((selectedIndex != entryId) && (entryId >= 0) && (entryId < entries.size())) {
			// Set even when no screen exists yet, so onCreateView can replay this choice once the
			// screens are built.
			selectedIndex = entryId;

			SettingsEntry entry = entries.get(entryId);
			if (entry != null) {
				FeralSettingsScreen newScreen = entry.screen;
				if (newScreen == null) {
					if (entry.header) {
						// If this is a header, select the first subitem
						if ((selectedIndex + 1) < entries.size()) {
							// Advances selectedIndex so it points at the child actually shown, not
							// at the header.
							entry = entries.get(++selectedIndex);
							if ((entry != null) && !entry.header) {
								newScreen = entry.screen;
							}
						}
					}
				}
				if (newScreen != null) {
					// Assign the selected screen, ensuring transitions are used.
					getChildFragmentManager().beginTransaction().
						setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).
						replace(R.id.settingsScreen, newScreen).commit();

					getActivity().runOnUiThread(new FragmentViewsTask(this, 9));
				}
			}
		}
	}

	@Override
	public final boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Prevents headers from being expanded/collapsed, which we do not want to ever happen.
		return true;
	}

	@Override
	public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Finds the ID of this item and selects it.
		long position = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
		position = listView.getFlatListPosition(position);

		Object item = listView.getItemAtPosition((int) position);
		if (item instanceof ArrayMap) {
			//noinspection unchecked
			ArrayMap<String, Object> data = (ArrayMap<String, Object>) item;
			// The index into entries that onCreateView stored for this row.
			int entryId = (int) data.get("ENTRY_ID");
			selectEntry(entryId);
		}

		return true;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Adds groups first
		ArrayList<Map<String, Object>> listGroup = new ArrayList<>();
		ArrayList<List<Map<String, Object>>> listItems = new ArrayList<>();
		List<Map<String, Object>> listItem = null;

		// Screens are only created here. Before this runs, every entry.screen is null and
		// selectEntry shows nothing.
		int count = entries.size();
		for (int i = 0; i < count; i++) {
			SettingsEntry entry = entries.get(i);
			ArrayMap<String, Object> data = new ArrayMap<>(2);
			data.put("TITLE", getActivity().getString(entry.titleRes));
			data.put("ENTRY_ID", i);

			if (entry.header) {
				listGroup.add(data);

				listItem = new ArrayList<>();
				listItems.add(listItem);
			} else {
				// Create settings screen now. If the user then selects it, most of the work will be done.
				entry.screen = new FeralSettingsScreen();
				entry.screen.screenGroupId = entry.screenGroupId;

				// If there is already a header, add this entry to it.
				if (listItem != null) {
					listItem.add(data);
				}
			}
		}

		// Create views afterward
		View view = inflater.inflate(R.layout.fragment_feral_overlay_settings, container, false);

		listView = view.findViewById(R.id.settingsList);
		listView.setGroupIndicator(null);

		String[] from = new String[]{"TITLE"};
		int[] to = new int[]{android.R.id.text1};

		SimpleExpandableListAdapter listAdapter = new SimpleExpandableListAdapter(
				getActivity(),
				listGroup,
				R.layout.expandablelistview_group_item,
				from,
				to,
				listItems,
				R.layout.expandablelistview_item,
				from,
				to);

		listView.setAdapter(listAdapter);
		listView.setOnGroupClickListener(this);
		listView.setOnChildClickListener(this);

		// Expand all groups (no real collapsing of lists will happen)
		int groupCount = listAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			listView.expandGroup(i);
		}

		// Replays a selection made before the screens existed.
		if ((selectedIndex != -1) && (entries.size() > 0)) {
			int entryId = selectedIndex;
			selectedIndex = -1; // To bypass the already-selected check in selectEntry()
			selectEntry(entryId);
		}

		return view;
	}

	@Override
	public final void onResume() {
		super.onResume();
		if ((selectedIndex == -1) && (entries.size() > 0)) {
			selectEntry(0);
		}
	}

	@Override
	public final void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		// Index 0 is excluded; after addEntry it is always the header, which has no screen.
		if (isResumed() && (selectedIndex > 0) && (selectedIndex < entries.size())) {
			SettingsEntry entry = entries.get(selectedIndex);
			if (entry != null) {
				FeralSettingsScreen newScreen = entry.screen;
				if (newScreen != null) {
					newScreen.setUserVisibleHint(visible);
				}
			}
		}
	}

	@Override
	public final Object handleMessage(int msgId, Object msgData) {
		Object ret = null;

		switch (msgId) {
			// Shows tab 1, then the screen whose key matches the String payload. Other message ids
			// return null and do nothing.
			case 200:
				overlay.showTab(1);
				if (msgData instanceof String) {
					selectScreen((String)msgData);
				}
				break;
		}

		return ret;
	}

	/**
	 * Selects the first entry with a matching key. Headers have a null key and never match. No
	 * match leaves the selection unchanged.
	 */
	private void selectScreen(String key) {
		int count = entries.size();
		for (int i = 0; i < count; i++) {
			SettingsEntry entry = entries.get(i);
			if (entry.key != null && entry.key.equals(key))
			{
				selectEntry(i);
				break;
			}
		}
	}
}

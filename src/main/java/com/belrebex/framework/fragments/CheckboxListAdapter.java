/*
 * Adapts the dialog's checkbox component, a set of parallel arrays (labels, IDs, values, and
 * optional disabled flags and label colors), to list rows. getView builds each row as a switch, a
 * plain text or a tappable text, and reuses a cached ViewHolder whose position field lets the
 * shared callbacks find the row. Toggling a switch writes back into the values array and notifies
 * changeListener. Tapping a selectable text sets that row to true and closes the dialog.
 */
package com.belrebex.framework.fragments;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.belrebex.railroads_android.R;

public final class CheckboxListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	public final LayoutInflater inflater;
	public final FeralCommonDialog.ComponentCheckboxes checkboxes;
	public final FeralCommonDialog dialog;
	public static final int VIEW_TYPE_NONE = 0;
	/**
	 * Optional listener; when it is null, toggles still update the values array but notify nobody.
	 */
	public FeralCommonDialog.ComponentCheckboxes changeListener;

	public CheckboxListAdapter(LayoutInflater inf, FeralCommonDialog.ComponentCheckboxes checkboxes, FeralCommonDialog dialog) {
		this.inflater = inf;
		this.checkboxes = checkboxes;
		this.dialog = dialog;
		changeListener = null;
	}

	@Override
	public final int getCount() {
		return checkboxes.mLabels.length;
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		// For example, the ID "a" with selection off gives a switch, while any ID with selection
		// on gives a selectable text.
		String id = checkboxes.mIDs[position];
		// Items with an ID are shown as switches, unless the table only allows selection
		boolean isSwitch = (!this.checkboxes.mTableItemsAllowSelection && id != null && !id.isEmpty());

		// Rows are enabled by default, so a missing or shorter disabled array leaves the trailing
		// rows enabled.
		boolean enabled = true;
		if (checkboxes.mIsDisabled != null && checkboxes.mIsDisabled.length > position) {
			if (checkboxes.mIsDisabled[position]) {
				enabled = false;
			}
		}

		// A recycled row carries the holder stored by v.setTag below; a new row starts with an
		// empty holder.
		ViewHolder holder = (convertView == null) ? new ViewHolder() : (ViewHolder) convertView.getTag();
		// Set first, so the change callback of a recycled switch sees this row's position.
		holder.position = position;

		View v = convertView;
		TextView textView;
		if (!isSwitch) {
			// If a recycled row's holder has no text view, the row was last used as a switch, so a
			// new text layout is inflated instead of reusing it.
			if (convertView == null || holder.textView == null) {
				v = inflater.inflate(checkboxes.mTableItemsAllowSelection ? R.layout.grid_item_selectable_text : R.layout.grid_item_text, parent, false);
				holder.textView = v.findViewById(R.id.textItem);
			}

			holder.switchView = null;
			textView = holder.textView;
			if (checkboxes.mTableItemsAllowSelection) {
				textView.setOnClickListener(this);
			}
		} else {
			// The checked listener is attached only when a switch is inflated; recycled switches
			// keep the one they already have.
			if (convertView == null || holder.switchView == null) {
				v = inflater.inflate(R.layout.grid_item_switch, parent, false);
				holder.switchView = v.findViewById(R.id.switchItem);
				holder.switchView.setOnCheckedChangeListener(this);
			}

			holder.textView = null;
			Switch switchView = holder.switchView;
			textView = switchView;
			// Restores the stored state. If this fires the listener, onCheckedChanged finds the
			// value already matching and does nothing.
			switchView.setChecked(checkboxes.mValues[position]);
		}

		textView.setText(checkboxes.mLabels[position]);
		textView.setEnabled(enabled);
		v.setTag(holder);
		long[] labelColors = checkboxes.mLabelColors;
		// Only rows covered by the colors array get a color applied; the others keep the layout's
		// default.
		if (labelColors != null && labelColors.length > position) {
			long labelColor = labelColors[position];
			dialog.applyLabelColor(textView, labelColor);
		}
		return v;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		ViewHolder holder = (ViewHolder) buttonView.getTag();
		// The inequality check skips callbacks that only echo the stored value, such as setChecked
		// in getView, so changeListener fires only on real user changes.
		if (holder != null && this.checkboxes.mValues[holder.position] != isChecked) {
			this.checkboxes.mValues[holder.position] = isChecked;
			if (this.changeListener != null) {
				this.changeListener.onCheckedChanged(holder.position, isChecked);
			}
		}
	}

	@Override
	public final void onClick(View view) {
		// Relies on the holder that getView stored as the view tag.
		ViewHolder holder = (ViewHolder)view.getTag();
		if (holder != null) {
			// In selection mode the tapped row is marked chosen before finish runs, so finish can
			// read the choice from the values array.
			this.checkboxes.mValues[holder.position] = true;
			this.dialog.finish(DialogInterface.BUTTON_POSITIVE, 1);
		}
	}
}

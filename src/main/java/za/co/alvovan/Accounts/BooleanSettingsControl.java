/*
 * Shows one boolean setting as a labelled checkbox and passes its value to the SettingsControl
 * base class as a "true"/"false" string. Checkbox changes go out through setValue, values arriving
 * in onGetValue set the checkbox, and the local-preference hooks convert between that string and a
 * stored boolean. The list and add/remove callbacks have nothing to do for a single flag.
 */
package za.co.alvovan.Accounts;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import za.co.alvovan.Accounts.Model.SettingsItem;

public class BooleanSettingsControl extends SettingsControl {

	private CheckBox checkbox;

	public BooleanSettingsControl(SettingsActivity activity, SettingsItem item) {
		super(activity, item);
	}

	@Override
	public View getView(ViewGroup parent, LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.item_settings_boolean, parent,
				false);

		((TextView) view.findViewById(R.id.label)).setText(item.getLabel());
		((TextView) view.findViewById(R.id.description)).setText(item
				.getDesciption());

		// The listener is attached before getValue, so if onGetValue then changes the checkbox
		// state, setValue runs with that same value.
		checkbox = (CheckBox) view.findViewById(R.id.itemget);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setValue(Boolean.toString(isChecked));

			}
		});

		getValue();

		return view;
	}

	@Override
	protected String getLocalValue(SharedPreferences prefs, String key,
			String def) {
		// def goes through parseBoolean, so any default other than a case-insensitive "true" reads
		// as false.
		return Boolean.toString(prefs.getBoolean(key, Boolean.parseBoolean(def)));
	}

	@Override
	protected void setLocalValue(SharedPreferences.Editor edit, String key, String value) {
		edit.putBoolean(key, Boolean.parseBoolean(value));

	}

	@Override
	public void onGetValue(String value) {
		// A null value leaves the box unchecked.
		checkbox.setChecked(Boolean.parseBoolean(value == null ? "false"
				: value));
	}

	@Override
	public void onGetValues(List<String> values) {
		// Nothing
	}

	@Override
	public void onRemoveValue() {
		// Nothing
	}

	@Override
	public void onAddValue() {
		// nothing
	}

	@Override
	public void onSetValue() {
		// Nothing
	}
}

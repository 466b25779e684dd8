/*
 * Presents an integer setting as a SeekBar whose progress is offset by the item's minimum, so
 * progress 0..(max−min) stands for values min..max. getView builds the row, then calls getValue
 * from the base class, and onGetValue turns a string value into a bar position. Only releasing the
 * thumb writes the chosen value through setValue. Local storage keeps the value as a
 * SharedPreferences int, converted to and from decimal strings at the boundary.
 */
package za.co.alvovan.Accounts;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import za.co.alvovan.Accounts.Model.SettingsItem;

public class IntegerSettingsControl extends SettingsControl {

	private SeekBar seekBar;

	public IntegerSettingsControl(
		SettingsActivity activity, 
		SettingsItem item
	) {
		super(activity, item);
	}

	@Override
	public View getView(ViewGroup parent, LayoutInflater inflater) {
		View itemView = inflater.inflate(
			R.layout.item_settings_integer, 
			parent, 
			false
		);
		((TextView) itemView.findViewById(R.id.name)).setText(this.item.getLabel());
		((TextView) itemView.findViewById(R.id.description)).setText(this.item.getDesciption());
		seekBar = ((SeekBar) itemView.findViewById(R.id.value));
		// For example, min 5 and max 20 give setMax(15), and progress 7 is shown as "12/(5..20)".
		int range = this.item.getMaxValue() - this.item.getMinValue();
		seekBar.setMax(range);
		
		final TextView itemvalue = ((TextView) itemView.findViewById(R.id.value_indicator));
		// Before any stored value arrives, progress is 0, so the label shows the minimum.
		itemvalue.setText(seekBar.getProgress() + this.item.getMinValue() + "/(" + this.item.getMinValue() + ".." + (seekBar.getMax()+this.item.getMinValue()) + ")");
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar tickSeekBar, int progress,
					boolean fromUser) {
				// Updates only the label, so calls such as setProgress in onGetValue change the
				// display without storing anything.
				int val = progress + item.getMinValue();
				itemvalue.setText(val + "/(" + item.getMinValue() + ".." + (tickSeekBar.getMax()+item.getMinValue()) + ")");	
			}

			@Override
			public void onStartTrackingTouch(SeekBar tickSeekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar tickSeekBar) {
				itemvalue.setText(tickSeekBar.getProgress() + item.getMinValue() + "/(" + item.getMinValue() + ".." + (tickSeekBar.getMax()+item.getMinValue()) + ")");	
				setValue(String.valueOf(tickSeekBar.getProgress() + item.getMinValue()));			
			}
			
		});

		// Must follow the seekBar assignment, because onGetValue positions that bar.
		this.getValue();
		
		return itemView;
	}
	
	@Override
	public void onGetValue(String value){
		// A null or unparseable value falls back to the minimum, which gives progress 0. Values
		// outside the range are clamped by the SeekBar; with min 5 and max 20, a value of 25 asks
		// for progress 20 and ends at 15.
		int val = this.item.getMinValue();
		try {
			val = Integer.parseInt(value);
		} catch(Exception exception){
			// Unparseable values fall back to the minimum
		}
		this.seekBar.setProgress(val - this.item.getMinValue());
	}
	
	@Override
	public void onAddValue(){
		
	}
	
	@Override
	public void onRemoveValue(){
		
	}
	
	@Override
	public void onSetValue(){
		
	}
	
	@Override
	public void onGetValues(List<String> values){
		
	}
	
	@Override
	protected String getLocalValue(SharedPreferences prefs, String key, String defaultValue) {
		// The default must be an integer string, or Integer.parseInt throws NumberFormatException;
		// the stored int is returned as a decimal string.
		return Integer.toString(prefs.getInt(key, Integer.parseInt(defaultValue)));
	}
	
	@Override
	protected void setLocalValue(SharedPreferences.Editor prefsEditor, String key, String value) {
		// Values from this control's own setValue call are always formatted integers, so the parse
		// matches the int read back by getLocalValue.
		prefsEditor.putInt(key, Integer.parseInt(value));
	}
	
}

/*
 * Single-choice setting row: it shows the item's label and description, loads the current value
 * through getValue, and on a tap opens a dialog listing the item's select list, saving the chosen
 * entry with setValue. Only onGetValue does any work; the other callbacks are empty.
 */
package za.co.alvovan.Accounts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import za.co.alvovan.Accounts.Model.SettingsItem;

public class StringSettingsControl extends SettingsControl {

    /**
     * Last known value; null until a getValue result arrives, and updated on a choice without
     * waiting for the save to complete.
     */
    private String value;

    public StringSettingsControl(SettingsActivity activity, SettingsItem item){
        super(activity, item);
    }


    @Override
    public void onAddValue(){

    }



    @Override
    public void onGetValue(String value){
        this.value = value;
    }


    @Override
    public void onGetValues(List<String> value){

    }


    @Override
    public void onSetValue(){

    }

    @Override
    public void onRemoveValue() {

    }


    @Override
    public View getView(final ViewGroup parent, LayoutInflater inflater){
        super.getView(parent, inflater);

        View v = inflater.inflate(R.layout.item_settings_string, parent, false);

        // find the description and details labels and update them
        ((TextView)v.findViewById(R.id.intname)).setText(item.getLabel());
        ((TextView)v.findViewById(R.id.intdesc)).setText(item.getDesciption());


        // For local items the value is set before this returns; for remote items it arrives when
        // the request completes.
        getValue();




        // set the click listener to allow updating
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Taps before a value is known are ignored, which also keeps getSelectedIndex from
                // comparing against null.
                if(StringSettingsControl.this.value == null)
                    return;

                Log.i("value=", StringSettingsControl.this.value);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent.getContext());

                alertDialogBuilder.setTitle(StringSettingsControl.this.item.getLabel());

                // -1 when the current value is not in the list, which leaves no entry checked in
                // the dialog.
                int selected = StringSettingsControl.this.getSelectedIndex(item.getSelectlist(), StringSettingsControl.this.value);
                Log.i("selected=", Integer.toString(selected));

                alertDialogBuilder.setSingleChoiceItems(
                        item.getSelectlist().toArray(new String[item.getSelectlist().size()]),
                        selected,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int selectlist) {
                                Log.i("select list", Integer.toString(selectlist));

                                String sel = StringSettingsControl.this.item.getSelectlist().get(selectlist);
                                Log.i("v=", sel);


                                // The choice is cached straight after the save is started, so the
                                // next dialog preselects it even if a remote save later fails and
                                // shows onSetValueError's toast.
                                setValue(sel);
                                StringSettingsControl.this.value = sel;


                                dialog.dismiss();
                            }

                        }
                );

                Log.i("Size of select list", Integer.toString(item.getSelectlist().size()));

                AlertDialog alertDialog = alertDialogBuilder.create();


                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog){
                        dialog.cancel();
                    }
                });



                // show it
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                alertDialog.show();
            }
        });

        return v;
    }


    /**
     * Linear scan returning the first exact match; for ["low","high"] and "high" it returns 1, and
     * -1 if the value is absent.
     */
    private int getSelectedIndex(List<String> selectlist, String value){

        int idx = 0;

        for(String item : selectlist){
            if(value.equals(item))
                return idx;

            ++idx;
        }

        return -1;
    }
}

/*
 * Supplies the rows of the registration-type spinner, showing each RegistrationType's description
 * in an item_registration_type row for both the closed spinner and its drop-down list.
 */
package za.co.alvovan.Accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import za.co.alvovan.Accounts.Model.RegistrationType;

public class RegistrationTypeAdapter extends ArrayAdapter<RegistrationType> {
    private final List<RegistrationType> registrationTypes;

    public RegistrationTypeAdapter(Context context, List<RegistrationType> registrationTypes) {
        super(context, R.layout.item_realm, registrationTypes);
        this.registrationTypes = registrationTypes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the spinner has no recycled view to reuse. A recycled row is
        // rebound with the text for the new position.
        if (convertView == null) {
            convertView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_registration_type, null);
        }

        RegistrationType t = registrationTypes.get(position);
        // A null entry leaves whatever text the recycled row already held.
        if (t != null) {
            ((TextView)convertView.findViewById(R.id.registrtion_type_text)).setText(t.getDescription());
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Delegating gives the drop-down rows the same layout and text as the selected item.
        return getView(position, convertView, parent);
    }
}

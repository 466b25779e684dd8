/*
 * Binds Realm entries into rows that show a country flag and description, for both a collapsed
 * view and its dropdown list. getView picks a flag drawable through getFlagResource; when none
 * matches, the flag is hidden and the bracketed country code is shown in its place.
 */
package za.co.alvovan.Accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import za.co.alvovan.Accounts.Model.Realm;

public class RealmAdapter extends ArrayAdapter<Realm> {
	/**
	 * The same list handed to the superclass, so positions read here match the adapter's item
	 * count.
	 */
	private final List<Realm> realms;
	
    public RealmAdapter(Context context, List<Realm> realms) {
        super(context, R.layout.item_realm, realms);
        this.realms = realms;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Recycled rows are reused, so every branch below must reset visibility, not just set it
        // one way.
        if (null == view) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.item_realm, null);
        }

        Realm item = realms.get(position);

        // A null item leaves a recycled row showing the previous entry's content.
        if (item != null) {
            int ic = getFlagResource(item.getCountryCode());

            // Show the flag when one exists, otherwise fall back to the country code text
            ImageView flag = view.findViewById(R.id.realm_icon);
            // With ic equal to 0 this clears any flag left over from a recycled row.
            flag.setImageResource(ic);
            if (ic == 0) {
                flag.setVisibility(View.GONE);
            } else {
                flag.setVisibility(View.VISIBLE);
            }

            TextView cc = view.findViewById(R.id.realm_country);
            // A country code of "ZA" is shown as "(ZA)".
            cc.setText("(" + item.getCountryCode() + ")");
            if (ic == 0) {
                cc.setVisibility(View.VISIBLE);
            } else {
                cc.setVisibility(View.GONE);
            }

            TextView realm = view.findViewById(R.id.realm_text);
            realm.setText(item.getDescription());
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows reuse the same layout and binding as the selected row.
        return getView(position, convertView, parent);
    }

    // Returns 0 when no flag drawable exists for the country code
    private int getFlagResource(String countryCode) {
        // The code must not be null; matching ignores case, so "ls" gives ic_flag_ls, while "TZ"
        // falls through to 0.
        if (countryCode.equalsIgnoreCase("ZA"))
            return R.drawable.ic_flag_za;

        if (countryCode.equalsIgnoreCase("MZ"))
            return R.drawable.ic_flag_mz;

        if (countryCode.equalsIgnoreCase("SZ"))
            return R.drawable.ic_flag_sz;

        if (countryCode.equalsIgnoreCase("NG"))
            return R.drawable.ic_flag_ng;

        if (countryCode.equalsIgnoreCase("KE"))
            return R.drawable.ic_flag_ke;

        if (countryCode.equalsIgnoreCase("GH"))
            return R.drawable.ic_flag_gh;

        if (countryCode.equalsIgnoreCase("ZW"))
            return R.drawable.ic_flag_zw;

        if (countryCode.equalsIgnoreCase("ZM"))
            return R.drawable.ic_flag_zm;

        if (countryCode.equalsIgnoreCase("UG"))
            return R.drawable.ic_flag_ug;

        if (countryCode.equalsIgnoreCase("BW"))
            return R.drawable.ic_flag_bw;

        if (countryCode.equalsIgnoreCase("LS"))
            return R.drawable.ic_flag_ls;

        return 0;
    }
}

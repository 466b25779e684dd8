/*
 * Adapts a list of settings entries to a list view and hands the building of each row's view to
 * the entry itself.
 */
package za.co.alvovan.Accounts.Model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Lists sheets and items; each row is the entry's own view.
 */
public class SettingsListAdapter extends BaseAdapter {

    /**
     * Kept as given, not copied, so later changes to the caller's list reach the adapter.
     */
    private final List<SettingsBase> items;

    public SettingsListAdapter(List<SettingsBase> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a fresh row through the entry's own
        // getView.
        return items.get(position).getView(parent, LayoutInflater.from(parent.getContext()));
    }
}

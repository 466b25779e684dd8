/*
 * Backs a list view with an array of models, handing each row's view to the model's own getView
 * and passing the optional cache through. The context must be an Activity because its layout
 * inflater is obtained by casting.
 */
package za.co.alvovan.Mobile.Model;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.util.cache.CacheManager;

public class ModelAdapter extends BaseAdapter {

    private CacheManager cache;

    private Context context;

    private Model[] data;

    public ModelAdapter(Context context, Model[] data) {
        this.context = context;
        this.data = data;
    }

    public ModelAdapter(Context context, Model[] data, CacheManager cache) {
        this.context = context;
        this.data = data;
        this.cache = cache;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Model buff = (Model) getItem(position);

        // convertView is not passed on, so every call builds a new row.
        return buff.getView(parent, ((Activity) context).getLayoutInflater(), cache);
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    public void setData(Model[] data) {
        // The list redraws only after the caller calls notifyDataSetChanged.
        this.data = data;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when setData changes the order.
        return position;
    }
}

/*
 * Feeds an Android ExpandableListView from a ModelGrouper. Every count, group, child and id query
 * is forwarded to the grouper, so the adapter holds no list data of its own. Group headers are
 * inflated from the supplied layout and labelled with the grouper's group name, while each child
 * model draws itself through its own getView. The context must be an Activity, since both view
 * methods cast it to get a layout inflater.
 */
package za.co.alvovan.Mobile.Model;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import za.co.alvovan.Mobile.R;

public class ModelGroupAdapter<M extends Model> extends BaseExpandableListAdapter {

    private Context context;
    private int groupLayoutId;

    private ModelGrouper<M> grouper;

    public ModelGroupAdapter(Context context, int groupLayoutId, ModelGrouper<M> grouper) {
        this.context = context;
        this.groupLayoutId = groupLayoutId;
        this.grouper = grouper;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new header is inflated on every call and convertView is not reused. The layout must
        // contain a TextView with id test_group_header, or findViewById returns null and setText
        // throws.
        View view = ((Activity)context).getLayoutInflater().inflate(groupLayoutId, parent, false);
        TextView textView = view.findViewById(R.id.test_group_header);
        textView.setText(grouper.getGroupName(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A null cache manager is passed here. For Patient children this means the cache lookup
        // and read-state styling in Patient.getView are skipped.
        return grouper.getChild(groupPosition, childPosition).getView(parent, ((Activity)context).getLayoutInflater(), null);
    }

    @Override
    public int getGroupCount() {
        return grouper.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return grouper.getChildrenCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return grouper.getGroup(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return grouper.getChild(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return grouper.getGroupId(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return grouper.getChildId(groupPosition, childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return grouper.hasStableIds();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return grouper.isChildSelectable(groupPosition, childPosition);
    }

}

/*
 * Splits a list of models into named groups for display. group() walks the data once and keys each
 * model by the subclass's getGroupId. It records each group's name from the first model seen, then
 * sorts the group ids. The position-based accessors all index into that sorted id list, and
 * calling group() again discards the previous grouping entirely.
 */
package za.co.alvovan.Mobile.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ModelGrouper<M extends Model> {

    private List<String> groupIds;
    private Map<String, String> groupNames;
    private Map<String, List<M>> groupedData;

    /**
     * getGroupId and getGroupName are called from here, before any subclass field initialisers
     * have run, so they must depend only on the model passed in. data must not be null; an empty
     * list gives zero groups.
     */
    public ModelGrouper(List<M> data) {
        group(data);
    }

    public abstract String getGroupName(M model);
    public abstract String getGroupId(M model);

    public final void group(List<M> data) {

        // sort and group the results
        groupIds = new ArrayList<>();
        groupNames = new HashMap<>();
        groupedData = new HashMap<>();

        // Models keep their input order within a group. Example: ids B, A, B give groupIds [A, B]
        // after sorting, and group B holds the first and third models.
        for (M model : data) {

            String groupId = getGroupId(model);
            String groupName = getGroupName(model);

            List<M> group;
            if (groupedData.containsKey(groupId)) {
                group = groupedData.get(groupId);
            } else {
                groupIds.add(groupId);
                groupNames.put(groupId, groupName);
                group = new ArrayList<>();
                groupedData.put(groupId, group);
            }

            group.add(model);

        }

        // This is a plain string sort, so an id "10" comes before "9".
        Collections.sort(groupIds);
    }

    public String getGroupName(int groupPosition) {
        String groupId = groupIds.get(groupPosition);
        return groupNames.get(groupId);
    }

    public int getGroupCount() {
        return groupIds.size();
    }

    public int getChildrenCount(int groupPosition) {
        String groupId = groupIds.get(groupPosition);
        List<M> group = groupedData.get(groupId);
        if (group != null) {
            return group.size();
        }
        return 0;
    }

    public List<M> getGroup(int groupPosition) {
        String groupId = groupIds.get(groupPosition);
        return groupedData.get(groupId);
    }

    public M getChild(int groupPosition, int childPosition) {
        return this.getGroup(groupPosition).get(childPosition);
    }

    /**
     * Ids are plain positions, not derived from the model's group id, so they are not stable.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}

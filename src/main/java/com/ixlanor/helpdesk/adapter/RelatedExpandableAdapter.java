/*
 * Backs an expandable list whose groups are header strings and whose children are JsonSerializable
 * arrays looked up by header title. Group rows show the bold title with an up or down arrow for
 * expanded or collapsed groups, and no arrow when the group has no children. Child rows show
 * incidents as "(#number) name" and other items as their toString text. Separator lines come from
 * mGroupState, not from the list's own expansion state. Separators therefore only match the screen
 * if setGroupState is called as groups open and close.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.model.JsonSerializable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelatedExpandableAdapter extends BaseExpandableListAdapter {

    protected static final String TAG = "RelatedExpandableAdapter";

    private Context mContext;
    private List<String> mListDataHeader; // header titles
    // child data in format of header title, child title
    private Map<String, JsonSerializable[]> mListDataChild;

    /**
     * Maps a group position to whether setGroupState last marked it expanded. The constructor
     * seeds positions 0 to 3 as collapsed, and setGroupState adds or overwrites entries.
     */
    private Map<Integer, Boolean> mGroupState = new HashMap<Integer, Boolean>();

    public RelatedExpandableAdapter(Context context, List<String> listDataHeader, Map<String, JsonSerializable[]> listChildData) {
        this.mContext = context;
        this.mListDataHeader = listDataHeader;
        this.mListDataChild = listChildData;

        mGroupState.put(0, false);
        mGroupState.put(1, false);
        mGroupState.put(2, false);
        mGroupState.put(3, false);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves the group's header title first and then indexes the child array, so children
        // are keyed by title. Two groups with the same title would share one array.
        return this.mListDataChild.get(this.mListDataHeader.get(groupPosition))[childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just positions within the group, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.incident_related_list_item, null);
        }
        JsonSerializable item = (JsonSerializable) getChild(groupPosition, childPosition);

        TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
        View separator = convertView.findViewById(R.id.seperatorDown);

        // A bottom separator appears only under the last child of a group that is marked expanded
        // and is not the final group. With 3 headers, the last child of group 1 gets one, because
        // 1 < 2; the last child of group 2 does not, because 2 < 2 is false. The else branch
        // resets recycled rows.
        if ((groupPosition < (mListDataHeader.size() - 1)) && mGroupState.get(groupPosition) && isLastChild) {
            separator.setVisibility(View.VISIBLE);
        } else {
            separator.setVisibility(View.GONE);
        }

        String value = "";
        // Both branches set the colour because a recycled row may still carry the other colour.
        // For example, incident number 42 named "Printer" renders as "(#42) Printer".
        if (item instanceof Incident) {
            value = "(#" + ((Incident) item).getNumber() + ") " + ((Incident) item).getName();
            txtListChild.setTextColor(mContext.getResources().getColor(R.color.menu_item_off));
        } else {
            txtListChild.setTextColor(mContext.getResources().getColor(R.color.black));
            value = item.toString();
        }

        txtListChild.setText(value);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        JsonSerializable[] children = this.mListDataChild.get(this.mListDataHeader.get(groupPosition));

        // A header with no entry in the child map counts as an empty group instead of failing.
        if (children != null) {
            count = children.length;
        }

        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.mListDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.mListDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.incident_related_list_group, null);
        }
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setCompoundDrawablePadding(20);

        View separator = convertView.findViewById(R.id.seperatorUp);
        // Only groups with children get an arrow and a decision about the top separator.
        if (getChildrenCount(groupPosition) > 0) {
            if (groupPosition == 0) {
                separator.setVisibility(View.GONE);
            } else if ((!mGroupState.get(groupPosition - 1)) && mGroupState.get(groupPosition) && isExpanded) {
                separator.setVisibility(View.VISIBLE);
            } else {
                separator.setVisibility(View.GONE);
            }

            if (isExpanded) {
                lblListHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up24, 0);
            } else {
                lblListHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down24, 0);
            }
        } else {
            lblListHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and positions shift when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Calls are ignored for childless groups, matching getGroupView, which gives those groups no
     * arrow. After storing the state, it notifies the list so that every row redraws its
     * separators.
     */
    public void setGroupState(int groupPosition, boolean expanded) {
        if (getChildrenCount(groupPosition) > 0) {
            mGroupState.put(groupPosition, expanded);
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }
    }

}

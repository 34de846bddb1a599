/*
 * Adapts FAQ entries for an ExpandableListView: each entry is one group whose title is its
 * question and whose single child is its answer. A flag fixed at construction picks the English or
 * Arabic fields for both. Group views show an add or remove icon by expansion state, and both view
 * kinds reuse convertView and only reset their text.
 */
package net.pellavex.garcon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.FAQEntity;

public class ExpandableFAQListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<FAQEntity> faqs;
    private boolean isEnglish;

    public ExpandableFAQListAdapter(Context context, List<FAQEntity> faqs, boolean isEnglish) {
        this.context = context;
        this.faqs = faqs;
        this.isEnglish = isEnglish;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Returns the answer of the group; the child position is ignored, since each group has
        // exactly one child.
        return isEnglish ? faqs.get(groupPosition).answer_en : faqs.get(groupPosition).answer_ar;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just the child position, so every answer has id 0; hasStableIds below returns
        // false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The child layout also names its text view group_title, which the lookup below relies
            // on.
            convertView = infalInflater.inflate(R.layout.expandable_list_text, null);
        }

        TextView txtListChild = convertView.findViewById(R.id.group_title);
        txtListChild.setText(childText);
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_list_title, null);
        }
        TextView lblListHeader = convertView
                .findViewById(R.id.group_title);
        lblListHeader.setText(headerTitle);
        ImageView indicator = convertView.findViewById(R.id.group_indicator_img);
        // Set on every bind, so a recycled header never keeps the icon of another group's state.
        if (isExpanded)
            indicator.setImageResource(R.drawable.ic_remove_circle);

        else
            indicator.setImageResource(R.drawable.ic_add_circle);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Fixed at one, the answer; e.g. expanding group 2 shows only the answer of faqs.get(2).
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return isEnglish ? faqs.get(groupPosition).question_en : faqs.get(groupPosition).question_ar;
    }

    @Override
    public int getGroupCount() {
        return faqs.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows cannot be selected.
        return false;
    }
}

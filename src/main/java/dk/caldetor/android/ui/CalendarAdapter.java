package dk.caldetor.android.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import dk.caldetor.android.R;
import dk.caldetor.android.data.CalendarListGroup;
import dk.caldetor.android.data.CalendarListItem;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.util.ArrayList;

/**
 * Expandable list of calendar groups. Each group header shows a display date, and its children are
 * the calendar items of that date.
 */
public class CalendarAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private ArrayList<CalendarListGroup> mCalendarData;

    public CalendarAdapter(Context context, ArrayList<CalendarListGroup> data) {
        mCalendarData = data;
        mContext = context;
    }

    @Override
    public int getGroupCount() {
        return mCalendarData.size();
    }

    /**
     * Gets the number of children in a specified group.
     *
     * @param groupPosition the position of the group for which the children
     *                      count should be returned
     * @return the children count in the specified group
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // An empty outer list gives 0 children, and so does a group with an empty item list.
        if (mCalendarData.size() > 0 && mCalendarData.get(groupPosition).mCalendarItems.size() > 0) {
            return mCalendarData.get(groupPosition).mCalendarItems.size();
        }
        return 0;
    }

    /**
     * Gets the data associated with the given group.
     *
     * @param groupPosition the position of the group
     * @return the data child for the specified group
     */
    @Override
    public Object getGroup(int groupPosition) {
        return mCalendarData.get(groupPosition);
    }

    /**
     * Gets the data associated with the given child within the given group.
     *
     * @param groupPosition the position of the group that the child resides in
     * @param childPosition the position of the child with respect to other
     *                      children in the group
     * @return the data of the child
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mCalendarData.get(groupPosition).mCalendarItems.get(childPosition);
    }

    /**
     * Gets the ID for the group at the given position. This group ID must be
     * unique across groups. The combined ID (see
     * {@link #getCombinedGroupId(long)}) must be unique across ALL items
     * (groups and all children).
     *
     * @param groupPosition the position of the group for which the ID is wanted
     * @return the ID associated with the group
     */
    @Override
    public long getGroupId(int groupPosition) {
        // IDs are plain positions, so the same ID can point to another group after the data
        // changes. This matches hasStableIds returning false.
        return groupPosition;
    }

    /**
     * Gets the ID for the given child within the given group. This ID must be
     * unique across all children within the group. The combined ID (see
     * {@link #getCombinedChildId(long, long)}) must be unique across ALL items
     * (groups and all children).
     *
     * @param groupPosition the position of the group that contains the child
     * @param childPosition the position of the child within the group for which
     *                      the ID is wanted
     * @return the ID associated with the child
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child ID is only unique within its group. The combined ID from the base class adds
        // the group to tell children apart across groups.
        return childPosition;
    }

    /**
     * Indicates whether the child and group IDs are stable across changes to the
     * underlying data.
     *
     * @return whether or not the same ID always refers to the same object
     * @see Adapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Gets a View that displays the given group. This View is only for the
     * group--the Views for the group's children will be fetched using
     * {@link #getChildView(int, int, boolean, View, ViewGroup)}.
     *
     * @param groupPosition the position of the group for which the View is
     *                      returned
     * @param isExpanded    whether the group is expanded or collapsed
     * @param convertView   the old view to reuse, if possible. You should check
     *                      that this view is non-null and of an appropriate type before
     *                      using. If it is not possible to convert this view to display
     *                      the correct data, this method can create a new view.
     * @param parent        the parent that this view will eventually be attached to
     * @return the View corresponding to the group at the specified position
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        // Always inflate a new view
        convertView = LayoutInflater.from(mContext).inflate(R.layout.list_group_header, parent, false);

        // Getting the group
        CalendarListGroup currentGroup = mCalendarData.get(groupPosition);

        // Setting the header title
        TextView headerText = (TextView) convertView.findViewById(R.id.header_title);
        headerText.setText(currentGroup.mDisplayDate);

        // The preference stores a color resource id, which ContextCompat resolves to the actual
        // color value.
        headerText.setTextColor(ContextCompat.getColor(mContext,
                PreferenceDataManager.getColor(mContext)));

        TextView headerBtn = (TextView) convertView.findViewById(R.id.header_txtbtn);
        // The header layout is shared with the contacts list, but calendar headers have no action
        // button.
        headerBtn.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Gets a View that displays the data for the given child within the given
     * group.
     *
     * @param groupPosition the position of the group that contains the child
     * @param childPosition the position of the child (for which the View is
     *                      returned) within the group
     * @param isLastChild   Whether the child is the last child within the group
     * @param convertView   the old view to reuse, if possible. You should check
     *                      that this view is non-null and of an appropriate type before
     *                      using. If it is not possible to convert this view to display
     *                      the correct data, this method can create a new view.
     * @param parent        the parent that this view will eventually be attached to
     * @return the View corresponding to the child at the specified position
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        // Always inflate a new view
        convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_calendar, parent, false);

        // check for holder
        ChildViewHolder viewHolder = (ChildViewHolder) convertView.getTag();

        // If the holder is null
        if (convertView.getTag() == null) {

            //Set holder
            viewHolder = new ChildViewHolder();
            // The view was just inflated, so the holder is created and attached on each call
            // rather than reused.
            viewHolder.mSubject = (TextView) convertView.findViewById(R.id.calendar_text);
            viewHolder.mStart = (TextView) convertView.findViewById(R.id.calendar_start_time);
            viewHolder.mEnd = (TextView) convertView.findViewById(R.id.calendar_end_time);
            viewHolder.mEndRight = (TextView) convertView.findViewById(R.id.calendar_right_end_date);
            viewHolder.mLineSplitter = convertView.findViewById(R.id.calendar_side_splitter);

            convertView.setTag(viewHolder);

        }

        // The accent color is read on every bind, so a changed color preference shows up the next
        // time a row is drawn.
        viewHolder.mLineSplitter.setBackgroundColor(
                ContextCompat.getColor(mContext, PreferenceDataManager.getColor(mContext)));

        CalendarListItem currentItem = mCalendarData.get(groupPosition).mCalendarItems.get(childPosition);

        viewHolder.mSubject.setText(currentItem.mSubject);

        // LONG_START moves the end time to the right-hand field and blanks the normal end field.
        // All other types show start and end side by side and hide the right-hand field.
        switch (currentItem.mType) {
            case REGULAR:
                viewHolder.mStart.setText(currentItem.mStartTime);
                viewHolder.mEnd.setText(currentItem.mEndTime);
                viewHolder.mEndRight.setVisibility(View.GONE);
                break;
            case LONG_START:
                // mEndRight is not made visible here. It shows only because a fresh row is
                // inflated each time, so no earlier GONE carries over.
                viewHolder.mStart.setText(currentItem.mStartTime);
                viewHolder.mEnd.setText("");
                viewHolder.mEndRight.setText(currentItem.mEndTime);
                break;
            case LONG_END:
                viewHolder.mStart.setText(currentItem.mStartTime);
                viewHolder.mEnd.setText(currentItem.mEndTime);
                viewHolder.mEndRight.setVisibility(View.GONE);
                break;
            case TWO_DAY_START:
                viewHolder.mStart.setText(currentItem.mStartTime);
                viewHolder.mEnd.setText(currentItem.mEndTime);
                viewHolder.mEndRight.setVisibility(View.GONE);
                break;
            case TWO_DAY_END:
                viewHolder.mStart.setText(currentItem.mStartTime);
                viewHolder.mEnd.setText(currentItem.mEndTime);
                viewHolder.mEndRight.setVisibility(View.GONE);
                break;
        }

        return convertView;
    }

    /**
     * Whether the child at the specified position is selectable.
     *
     * @param groupPosition the position of the group that contains the child
     * @param childPosition the position of the child within the group
     * @return whether the child is selectable.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are selectable so that clicks on calendar items reach the list's child click
        // listener.
        return true;
    }

    /**
     * Caches the row's child views, stored as the row's tag.
     */
    private class ChildViewHolder {
        public TextView mSubject;
        public TextView mStart;
        public TextView mEnd;
        public TextView mEndRight;
        public View mLineSplitter;
    }
}

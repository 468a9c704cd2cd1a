/*
 * Feeds an ExpandableListView with contact groups for picking people; it only displays them and
 * raises no callbacks of its own. Headers show the department in the preference colour with the
 * action button hidden, and expansion is left to the widget's default tap handling, with nothing
 * stored. Rows show name, photo or placeholder, job title and, for marked contacts, a checkmark
 * tinted with the same colour; notes and status icon are always hidden. Views are inflated anew on
 * each call.
 */
package dk.caldetor.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import dk.caldetor.android.R;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.data.ContactGroup;
import dk.caldetor.android.utility.ImageManager;
import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.Utility;

import java.util.ArrayList;

public class PickUserAdapter extends BaseExpandableListAdapter
{
    /**
     * Kept by reference from the constructor; the adapter reads whatever that list holds when the
     * widget next asks.
     */
    private ArrayList<ContactGroup> mContactData;
    private final Context mContext;

    public PickUserAdapter(Context context, ArrayList<ContactGroup> contacts)
    {
        mContactData = contacts;
        mContext = context;
    }

    // Get number of groups in list.
    // Group are number of different departments in list of contacts.
    @Override
    public int getGroupCount()
    {
        return mContactData.size();
    }

    // Get number of children in department.
    // The group number corresponds to a specific department.
    // People in the department is children for that group.
    @Override
    public int getChildrenCount(int groupNumber)
    {
        // An empty list or a null mPeople gives 0, so such a group shows as a header with no rows.
        return mContactData.size() > 0 && mContactData.get(groupNumber).mPeople != null ? mContactData.get(groupNumber).mPeople.size() : 0;
    }

    // Get the group item(ContactGroup)
    // Used to get the name of department, and number of people in department.
    @Override
    public Object getGroup(int groupNumber)
    {
        return mContactData.get(groupNumber);
    }

    // Get the people in group.
    // The groupNumber is the position in array of the group.
    // The childNumber is the position for the person in group.
    @Override
    public Object getChild(int groupNumber, int childNumber)
    {
        // No null check; relies on positions staying within getChildrenCount.
        return mContactData.get(groupNumber).mPeople.get(childNumber);
    }

    // Holds the view elements of a list item.
    private class ChildViewHolder
    {
        public ImageView mPhoneStatus;
        public TextView mThirdHead;
        public TextView mHeadline;
        public ImageView mListImage;
        public TextView mSubHead;
        public ImageView mCheckMark;
    }

    // Setup the view for displaying headers for group in list.
    @Override
    public View getGroupView(final int groupNumber, boolean isExpanded, View view, final ViewGroup viewGroup)
    {
        View headerView = LayoutInflater.from(mContext).inflate(R.layout.list_group_header, viewGroup, false);
        final ContactGroup group = mContactData.get(groupNumber);
        TextView txtHeadline = (TextView) headerView.findViewById(R.id.header_title);
        // The department is shown as stored, with no default_name substitution.
        txtHeadline.setText(group.mDepartment);
        txtHeadline.setTextColor(ContextCompat.getColor(mContext, PreferenceDataManager.getColor(mContext)));

        TextView txtActionbtn = (TextView) headerView.findViewById(R.id.header_txtbtn);
        // The header button is hidden, so a header here offers only expand and collapse.
        txtActionbtn.setVisibility(View.GONE);

        return headerView;
    }

    // Setup the view for displaying contacts in group.
    @Override
    public View getChildView(int groupNumber, int childNumber, boolean isLastChild, View view, ViewGroup viewGroup)
    {
        ChildViewHolder holder;
        View childView = LayoutInflater.from(mContext).inflate(R.layout.list_item_contact, viewGroup, false);
        // Freshly inflated, so the tag is normally null and a holder is built each time.
        holder = (ChildViewHolder) childView.getTag();

        // Create holder for childView.
        if (childView.getTag() == null)
        {
            holder = new ChildViewHolder();
            holder.mHeadline = (TextView) childView.findViewById(R.id.contact_item_prim_text);
            holder.mSubHead = (TextView) childView.findViewById(R.id.contact_item_sec_text);
            holder.mListImage = (ImageView) childView.findViewById(R.id.contact_item_image);
            holder.mPhoneStatus = (ImageView) childView.findViewById(R.id.phone_status_image);
            holder.mThirdHead = (TextView) childView.findViewById(R.id.contact_item_third_text);
            holder.mCheckMark = (ImageView) childView.findViewById(R.id.contact_item_checkmark);

            childView.setTag(holder);
        }

        Contact contact = mContactData.get(groupNumber).mPeople.get(childNumber);

        // set name
        String headline = contact.getName();

        if (headline.isEmpty())
        {
            // An empty name falls back to the no_name string; getName must not return null.
            headline = mContext.getString(R.string.no_name);
        }

        holder.mHeadline.setText(headline);

        // Load image from url if available.
        if (!contact.mPhotoUrl.isEmpty())
        {
            // Loaded asynchronously at a 50 dp square and cropped circular; the source is recycled
            // because a new bitmap is returned, and the constant key lets cached results be
            // shared.
            Picasso.with(mContext)
                    .load(contact.mPhotoUrl)
                    .resize(Utility.pxFromDp(mContext, 50), Utility.pxFromDp(mContext, 50))
                    .transform(new Transformation()
                    {
                        @Override
                        public Bitmap transform(Bitmap source)
                        {
                            Bitmap circularBitmap = ImageManager.makeImageCircular(source);
                            source.recycle();
                            return circularBitmap;
                        }

                        @Override
                        public String key()
                        {
                            return "circle";
                        }
                    })
                    .into(holder.mListImage);
        }
        else if (contact.mGender == 2)
        {
            // Gender value 2 selects userimagef; any other value uses userimagem.
            holder.mListImage.setImageResource(R.drawable.userimagef);
        }
        else
        {
            holder.mListImage.setImageResource(R.drawable.userimagem);
        }

        // Set title in subhead.
        holder.mSubHead.setText(contact.mTitle);

        if (contact.isMarked())
        {
            holder.mCheckMark.setVisibility(View.VISIBLE);
            // Tinted with the preference colour on every bind, so the checkmark follows a colour
            // change the next time rows are built.
            holder.mCheckMark.setImageDrawable(ColorFlags.getTintedDrawable(mContext, R.drawable.checkmark,
                    PreferenceDataManager.getColor(mContext)));
        }
        else
        {
            holder.mCheckMark.setVisibility(View.GONE);
        }
        // Notes and phone status are hidden for every row, since this list shows only name, photo,
        // title and checkmark.
        holder.mThirdHead.setVisibility(View.GONE);
        holder.mPhoneStatus.setVisibility(View.GONE);

        return childView;
    }

    @Override
    public long getGroupId(int groupNumber)
    {
        // Positions serve as ids, which hasStableIds declares unstable; child ids repeat across
        // groups.
        return groupNumber;
    }

    @Override
    public long getChildId(int groupNumber, int childNumber)
    {
        return childNumber;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupNumber, int childNumber)
    {
        // Every contact row is selectable.
        return true;
    }
}

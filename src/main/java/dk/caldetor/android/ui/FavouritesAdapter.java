/*
 * Feeds an ExpandableListView with the contact groups in mContactData, building every header and
 * row anew on each call instead of reusing the view passed in. Each header shows the department in
 * the preference colour. A tap on its title toggles expansion and stores the new state per
 * department, and that stored state is applied again each time the header is built. The header
 * button goes to OnListActionListener. Children are contacts with photo, notes, status and
 * checkmark, except a contact with the FOOTER_NAME email, which becomes a coloured footer row.
 */
package dk.caldetor.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import dk.caldetor.android.R;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.data.ContactGroup;
import dk.caldetor.android.utility.ImageManager;
import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.Utility;

import java.util.ArrayList;

public class FavouritesAdapter extends BaseExpandableListAdapter
{
    private ArrayList<ContactGroup> mContactData;
    private final Context mContext;

    /**
     * Gets every tap on a group's button in and out of edit mode; the call carries only the group,
     * not whether edit mode was on.
     */
    private final OnListActionListener mListener;
    // True while the user is editing his list of favourites;
    // the group button then deletes the group instead of sending to all.
    private boolean mIsEditEnabled = false;
    private boolean mIsFirstTime = true;
    /**
     * Sentinel email: a child contact whose mEmail equals this, ignoring case, is drawn as the
     * footer row instead of as a contact.
     */
    public static final String FOOTER_NAME = "I_AM_EDITOR_BOW";

    public FavouritesAdapter(Context context, ArrayList<ContactGroup> contacts, OnListActionListener listener)
    {
        mContactData = contacts;
        mContext = context;
        mListener = listener;
    }

    public void updateData(ArrayList<ContactGroup> contactsList)
    {
        mContactData = contactsList;

        this.notifyDataSetChanged();
    }

    /**
     * Only sets the flag and redraws nothing, so the button labels change when group views are
     * next built, for example after updateData.
     */
    public void setIsEditEnabled(boolean value)
    {
        mIsEditEnabled = value;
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
        // Returns 0 when the list is empty or the group's mPeople is null; such a group shows as a
        // header with no rows.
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
        // Has no null check, unlike getChildrenCount, so it relies on being asked only for
        // positions counted there.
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
    public View getGroupView(final int groupNumber, boolean isExpanded, View view, ViewGroup viewGroup)
    {
        // The recycled view argument is ignored, so the click listeners below always capture this
        // call's groupNumber and group.
        final View headerView = LayoutInflater.from(mContext).inflate(R.layout.list_group_header, viewGroup, false);
        // The parent must be an ExpandableListView so the header can expand and collapse its own
        // group.
        final ExpandableListView expandableListView = (ExpandableListView) viewGroup;
        final ContactGroup group = mContactData.get(groupNumber);
        TextView txtHeadline = (TextView) headerView.findViewById(R.id.header_title);
        txtHeadline.setTextColor(ContextCompat.getColor(mContext, PreferenceDataManager.getColor(mContext)));

        //Do different text handling, depending on if department is not set
        //meaning that it is a favourites without any group set
        if (group.mDepartment.equalsIgnoreCase("default_name"))
        {
            // Only the shown title changes; the raw mDepartment, default_name included, stays the
            // key for the stored expansion state.
            String defaultName = mContext.getString(R.string.favourite_default_group);
            txtHeadline.setText(defaultName);
        }
        else
        {
            txtHeadline.setText(group.mDepartment);
        }

        //Set listener to handle expand and collaps of list
        // when click on name of group.
        txtHeadline.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The widget changes and the new state is written under the department name;
                // because getGroupView applies the stored state on each rebuild, skipping the
                // write would snap the group back. Groups with the same department share one flag.
                if (expandableListView.isGroupExpanded(groupNumber))
                {
                    expandableListView.collapseGroup(groupNumber);
                    PreferenceDataManager.setGroupExpanded(mContext, group.mDepartment, false);
                }
                else
                {
                    expandableListView.expandGroup(groupNumber);
                    PreferenceDataManager.setGroupExpanded(mContext, group.mDepartment, true);
                }
            }
        });

        TextView txtActionbtn = (TextView) headerView.findViewById(R.id.header_txtbtn);
        if (mIsEditEnabled)
        {
            txtActionbtn.setText(R.string.favourite_delete_group);
        }
        else
        {
            txtActionbtn.setText(R.string.list_send_all);
        }

        txtActionbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mListener.onGroupActionButtonClicked(group);
            }
        });

        //Check if group should be expanded
        if (PreferenceDataManager.isGroupExpanded(mContext, group.mDepartment))
        {
            // Stored state overrides the widget's own: a group stored as collapsed is collapsed
            // again whenever its header is built.
            expandableListView.expandGroup(groupNumber);
        }
        else
        {
            expandableListView.collapseGroup(groupNumber);
        }

        return headerView;
    }

    // Setup the view for displaying contacts in group.
    @Override
    public View getChildView(int groupNumber, final int childNumber, boolean isLastChild, View view, ViewGroup viewGroup)
    {
        View childView = null;
        ChildViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final Contact contact = mContactData.get(groupNumber).mPeople.get(childNumber);

        //setup  footer
        if (contact.mEmail != null)
        {
            // The footer returns early, so no holder or contact fields are bound; it still counts
            // as a child and is selectable.
            if (contact.mEmail.equalsIgnoreCase(FOOTER_NAME))
            {
                childView = inflater.inflate(R.layout.list_footer_favourites, viewGroup, false);
                TextView headline = (TextView) childView.findViewById(R.id.favourite_footer);

                RelativeLayout r = (RelativeLayout) childView.findViewById(R.id.footer_layout);
                r.setBackgroundColor(ContextCompat.getColor(mContext, PreferenceDataManager.getColor(mContext)));
                headline.setBackgroundColor(ContextCompat.getColor(mContext, PreferenceDataManager.getColor(mContext)));
                return childView;
            }
        }
        //else return contact

        childView = inflater.inflate(R.layout.list_item_contact, viewGroup, false);
        // The view was inflated just above, so its tag is normally null and a fresh
        // ChildViewHolder is built on every call.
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

        // set name
        String headline = contact.getName();

        if (headline.isEmpty())
        {
            headline = mContext.getString(R.string.no_name);
        }

        if (contact.isBirthday())
        {
            // The code point is above 0xFFFF, so Character.toChars gives a surrogate pair and two
            // chars are appended after a space.
            String bday = new String(Character.toChars(0x1F382));
            holder.mHeadline.setText(headline + " " + bday);
        }
        else
        {
            holder.mHeadline.setText(headline);
        }

        // Load image from url if available.
        if (!contact.mPhotoUrl.isEmpty())
        {
            // Loaded asynchronously, scaled to a 50 dp square converted to pixels, then cropped
            // circular; mPhotoUrl must be non-null for the check above.
            Picasso.with(mContext)
                    .load(contact.mPhotoUrl)
                    .resize(Utility.pxFromDp(mContext, 50), Utility.pxFromDp(mContext, 50))
                    .transform(new Transformation()
                    {
                        @Override
                        public Bitmap transform(Bitmap source)
                        {
                            Bitmap circularBitmap = ImageManager.makeImageCircular(source);
                            // The transformation returns a new bitmap, so Picasso expects the
                            // source to be recycled.
                            source.recycle();
                            return circularBitmap;
                        }

                        @Override
                        public String key()
                        {
                            // Part of Picasso's cache key; every instance returns the same value,
                            // so circular results for one URL and size are shared.
                            return "circle";
                        }
                    })
                    .into(holder.mListImage);
        }
        else  if (contact.mGender == 2)
        {
            // Only mGender value 2 selects userimagef; every other value, 0 included, falls back
            // to userimagem.
            holder.mListImage.setImageResource(R.drawable.userimagef);
        }
        else
        {
            holder.mListImage.setImageResource(R.drawable.userimagem);
        }

        // Load notes here.
        if (!contact.mNotes.isEmpty())
        {
            holder.mThirdHead.setVisibility(View.VISIBLE);
            holder.mThirdHead.setText(contact.mNotes);
        }
        else
        {
            holder.mThirdHead.setVisibility(View.GONE);
        }

        // Set user status text in subhead.
        holder.mSubHead.setText(contact.mUserStatusText);

        // Check what status picture from text and icon.
        if (contact.mStatus == 2)
        {
            // mStatus == 2 comes before the icon; otherwise mUserStatusIcon 0, 1 and 2 pick avail,
            // busy and unavail, and any other value, such as 3 or -1, shows idle. So mStatus 2
            // with icon 1 shows incall.
            holder.mPhoneStatus.setImageResource(R.drawable.phonestatusincall);
        }
        else if (contact.mUserStatusIcon == 0)
        {
            holder.mPhoneStatus.setImageResource(R.drawable.phonestatusavail);
        }
        else if (contact.mUserStatusIcon == 1)
        {
            holder.mPhoneStatus.setImageResource(R.drawable.phonestatusbusy);
        }
        else if (contact.mUserStatusIcon == 2)
        {
            holder.mPhoneStatus.setImageResource(R.drawable.phonestatusunavail);
        }
        else
        {
            holder.mPhoneStatus.setImageResource(R.drawable.phonestatusidle);
        }

        if (contact.isMarked())
        {
            holder.mCheckMark.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.mCheckMark.setVisibility(View.GONE);
        }

        return childView;
    }

    @Override
    public long getGroupId(int groupNumber)
    {
        // Ids are plain positions that shift when the list changes; hasStableIds returning false
        // declares this.
        return groupNumber;
    }

    @Override
    public long getChildId(int groupNumber, int childNumber)
    {
        // Child ids repeat across groups: the first child of every group has id 0.
        return childNumber;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }


}

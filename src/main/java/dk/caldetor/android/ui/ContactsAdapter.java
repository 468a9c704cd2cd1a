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

/**
 * Expandable contact list over two data sets, internal and external, chosen by mIsExternal. The
 * list can be filtered by a text query. mListSetup decides which fields each row shows.
 */
public class ContactsAdapter extends BaseExpandableListAdapter {

    public static final int VERIFICATION_SETUP = 1;
    public static final int GROUP_SETUP = 2;
    public static final int LATEST_SETUP = 3;
    private final Context mContext;
    private final OnListActionListener mListener;
    private final int mListSetup;
    private boolean mIsExternal;
    /**
     * The active lists that the views read. filterData clears them in place or swaps in new lists.
     */
    private ArrayList<ContactGroup> mContactData, mExtContactData;
    /**
     * Unfiltered shallow copies. Every filter run rebuilds the active lists from these.
     */
    private ArrayList<ContactGroup> mContactDataOriginal, mExtContactDataOriginal;
    /**
     * Lowercased last query. Once set it never goes back to null, not even for an empty query.
     * Later data updates and list switches then always refilter.
     */
    private String mLastQuery;
    /**
     * Only affects the header action button in GROUP_SETUP.
     */
    private boolean mRegularSort;

    public ContactsAdapter(Context context, ArrayList<ContactGroup> data, ArrayList<ContactGroup> exData,
                           OnListActionListener listener, int setup) {
        mContactData = data;
        mExtContactData = exData;
        // The copies are needed because mContactData starts as the caller's list, and filterData
        // clears that list in place. The copies share the same ContactGroup objects.
        mContactDataOriginal = (ArrayList<ContactGroup>) data.clone();
        mExtContactDataOriginal = (ArrayList<ContactGroup>) exData.clone();
        mContext = context;
        mListener = listener;
        mListSetup = setup;
        mIsExternal = false;
    }

    @Override
    public int getGroupCount() {
        if (mIsExternal) {
            return mExtContactData.size();
        } else {
            return mContactData.size();
        }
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
        if (mIsExternal) {
            // A group whose mPeople is null counts as having no children.
            if (mExtContactData.size() > 0 && mExtContactData.get(groupPosition).mPeople != null) {
                return mExtContactData.get(groupPosition).mPeople.size();
            }
            return 0;
        } else {
            if (mContactData.size() > 0 && mContactData.get(groupPosition).mPeople != null) {
                return mContactData.get(groupPosition).mPeople.size();
            }
            return 0;
        }
    }

    /**
     * Gets the data associated with the given group.
     *
     * @param groupPosition the position of the group
     * @return the data child for the specified group
     */
    @Override
    public Object getGroup(int groupPosition) {
        if (mIsExternal) {
            return mExtContactData.get(groupPosition);
        } else {
            return mContactData.get(groupPosition);
        }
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
        if (mIsExternal) {
            return mExtContactData.get(groupPosition).mPeople.get(childPosition);
        } else {
            return mContactData.get(groupPosition).mPeople.get(childPosition);
        }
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
        // IDs are positions, so they shift whenever filtering adds or removes groups.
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
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
                             ViewGroup parent) {

        // Always inflate a new view
        convertView = LayoutInflater.from(mContext).inflate(R.layout.list_group_header, parent, false);

        final ContactGroup currentGroup;
        // Assumes this adapter is attached to an ExpandableListView, since the parent is cast to
        // one.
        final ExpandableListView expListView = (ExpandableListView) parent;

        if (mIsExternal) {
            currentGroup = mExtContactData.get(groupPosition);
        } else {
            currentGroup = mContactData.get(groupPosition);
        }

        TextView headerText = (TextView) convertView.findViewById(R.id.header_title);
        headerText.setText(currentGroup.mDepartment);

        int color = PreferenceDataManager.getColor(mContext);
        headerText.setTextColor(ContextCompat.getColor(mContext, color));

        // Tapping the title toggles the group and saves the state under its department name.
        // Groups that share a department name share this state.
        headerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expListView.isGroupExpanded(groupPosition)) {
                    expListView.collapseGroup(groupPosition);
                    PreferenceDataManager.setGroupExpanded(mContext, currentGroup.mDepartment, false);
                } else {
                    expListView.expandGroup(groupPosition);
                    PreferenceDataManager.setGroupExpanded(mContext, currentGroup.mDepartment, true);
                }
            }
        });

        TextView headerBtn = (TextView) convertView.findViewById(R.id.header_txtbtn);

        // The action button appears only for group lists in regular sort order, and is hidden
        // otherwise.
        if (mListSetup == GROUP_SETUP && mRegularSort) {
            headerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onGroupActionButtonClicked(currentGroup);
                }
            });
        } else {
            headerBtn.setVisibility(View.GONE);
        }

        // The saved expansion state is reapplied each time a header is bound, so it survives
        // filtering and data reloads.
        if (PreferenceDataManager.isGroupExpanded(mContext, currentGroup.mDepartment)) {
            expListView.expandGroup(groupPosition);
        } else {
            expListView.collapseGroup(groupPosition);
        }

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
        convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_contact, parent, false);

        // check for holder
        ChildViewHolder viewHolder = (ChildViewHolder) convertView.getTag();

        // If the holder is null
        if (convertView.getTag() == null) {

            //Set holder
            viewHolder = new ChildViewHolder();
            viewHolder.mHeadline = (TextView) convertView.findViewById(R.id.contact_item_prim_text);
            viewHolder.mSubHead = (TextView) convertView.findViewById(R.id.contact_item_sec_text);
            viewHolder.mListImage = (ImageView) convertView.findViewById(R.id.contact_item_image);
            viewHolder.mPhoneStatus = (ImageView) convertView.findViewById(R.id.phone_status_image);
            viewHolder.mThirdHead = (TextView) convertView.findViewById(R.id.contact_item_third_text);
            viewHolder.mVerificationCheckmark = (ImageView) convertView.findViewById(R.id.verification_item_checkmark);

            convertView.setTag(viewHolder);

        }

        Contact currentContact;

        if (mIsExternal) {
            currentContact = mExtContactData.get(groupPosition).mPeople.get(childPosition);
        } else {
            currentContact = mContactData.get(groupPosition).mPeople.get(childPosition);
        }

        String itemName = currentContact.getName();

        // An empty name is shown as a placeholder text.
        if (itemName.isEmpty()) {
            itemName = mContext.getString(R.string.no_name);
        }

        if (currentContact.isBirthday() && mListSetup == GROUP_SETUP) {
            // The code point is above 0xFFFF, so toChars returns a surrogate pair rather than a
            // single char.
            String emojiString = new String(Character.toChars(127874));
            viewHolder.mHeadline.setText(itemName + " " + emojiString);
        } else {
            viewHolder.mHeadline.setText(itemName);
        }

        // External contacts and contacts with a company get neither a photo nor a status icon.
        if (mIsExternal || currentContact.mCompany != null) {
            viewHolder.mListImage.setVisibility(View.GONE);
            viewHolder.mPhoneStatus.setVisibility(View.GONE);
        } else {

            if (currentContact.mPhotoUrl == null || currentContact.mPhotoUrl.isEmpty()) {
                // Without a photo URL, mGender 2 selects userimagef and every other value selects
                // userimagem.
                if (currentContact.mGender == 2) {
                    viewHolder.mListImage.setImageResource(R.drawable.userimagef);
                } else {
                    viewHolder.mListImage.setImageResource(R.drawable.userimagem);
                }
            } else {
                // Picasso caches the result under the URL, the size and the transformation key. A
                // change to the circular crop also needs a new key, or cached images are reused.
                Picasso.with(mContext)
                        .load(currentContact.mPhotoUrl)
                        .resize(Utility.pxFromDp(mContext, 50), Utility.pxFromDp(mContext, 50))
                        .transform(new Transformation() {
                            @Override
                            public Bitmap transform(Bitmap source) {
                                Bitmap newBitmap = ImageManager.makeImageCircular(source);
                                // Free up memory.
                                source.recycle();
                                return newBitmap;
                            }

                            @Override
                            public String key() {
                                return "circle";
                            }
                        })
                        .into(viewHolder.mListImage);
            }
        }

        // Notes appear only for internal contacts in group lists.
        if (!mIsExternal && mListSetup == GROUP_SETUP && !currentContact.mNotes.isEmpty()) {
            viewHolder.mThirdHead.setVisibility(View.VISIBLE);
            viewHolder.mThirdHead.setText(currentContact.mNotes);
        } else {
            viewHolder.mThirdHead.setVisibility(View.GONE);
        }

        // The subtitle depends on the mode. Verification shows title and mobile. Group lists show
        // the title for external contacts and the status text for internal ones. Other modes name
        // the number that was last called.
        if (mListSetup == VERIFICATION_SETUP) {
            viewHolder.mSubHead.setText(currentContact.mTitle + " | " + currentContact.mMobile);
        } else if (mListSetup == GROUP_SETUP) {
            if (mIsExternal) {
                viewHolder.mSubHead.setText(currentContact.mTitle);
            } else {
                viewHolder.mSubHead.setText(currentContact.mUserStatusText);
            }
        } else {
            String type;
            // Numbers are compared ignoring case. A number matching none of the contact's numbers
            // is shown as-is, and the photo is hidden.
            if (currentContact.mLastCallNumber.equalsIgnoreCase(currentContact.mMobile)) {
                type = mContext.getString(R.string.contact_option_mobil_1);
            } else if (currentContact.mLastCallNumber.equalsIgnoreCase(currentContact.mMobile2)) {
                type = mContext.getString(R.string.contact_option_mobil_2);
            } else if (currentContact.mLastCallNumber.equalsIgnoreCase(currentContact.mPhone)) {
                type = mContext.getString(R.string.contact_option_phone);
            } else {
                type = currentContact.mLastCallNumber;
                viewHolder.mListImage.setVisibility(View.GONE);
            }
            viewHolder.mSubHead.setText(type);
        }

        if (mListSetup != VERIFICATION_SETUP && !mIsExternal) {
            // mStatus 2 takes precedence over the user status icon. Icon values 0, 1 and 2 have
            // their own drawables, and any other value shows the idle icon.
            if (currentContact.mStatus == 2) {
                viewHolder.mPhoneStatus.setImageResource(R.drawable.phonestatusincall);
            } else {
                if (currentContact.mUserStatusIcon == 0) {
                    viewHolder.mPhoneStatus.setImageResource(R.drawable.phonestatusavail);
                } else if (currentContact.mUserStatusIcon == 1) {
                    viewHolder.mPhoneStatus.setImageResource(R.drawable.phonestatusbusy);
                } else if (currentContact.mUserStatusIcon == 2) {
                    viewHolder.mPhoneStatus.setImageResource(R.drawable.phonestatusunavail);
                } else {
                    viewHolder.mPhoneStatus.setImageResource(R.drawable.phonestatusidle);
                }
            }
        } else {
            viewHolder.mPhoneStatus.setVisibility(View.GONE);
        }

        if (mListSetup == VERIFICATION_SETUP) {
            viewHolder.mVerificationCheckmark.setVisibility(View.VISIBLE);

            // Unmarked contacts keep the checkmark image defined in the layout.
            if (currentContact.isMarked()) {
                viewHolder.mVerificationCheckmark.setImageResource(R.drawable.located);
            }
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * New originals are stored as shallow copies. With no active query, the caller's lists become
     * the active lists, and a later filterData clears them in place.
     */
    public void updateData(ArrayList<ContactGroup> data, ArrayList<ContactGroup> exData, boolean newRegularSort) {
        mContactDataOriginal = (ArrayList<ContactGroup>) data.clone();
        mExtContactDataOriginal = (ArrayList<ContactGroup>) exData.clone();
        mRegularSort = newRegularSort;

        if (mLastQuery != null) {
            filterData(mLastQuery);
        } else {
            mContactData = data;
            mExtContactData = exData;
            notifyDataSetChanged();
        }
    }

    /**
     * Reapplies the last query to the newly selected side. Without a query, fresh copies keep the
     * originals untouched by later clearing.
     */
    public void setSelectedData(boolean external) {
        mIsExternal = external;
        if (mLastQuery != null) {
            filterData(mLastQuery);
        } else {
            mContactData = (ArrayList<ContactGroup>) mContactDataOriginal.clone();
            mExtContactData = (ArrayList<ContactGroup>) mExtContactDataOriginal.clone();
            notifyDataSetChanged();
        }
    }

    public Contact getClickedChild(int groupPosition, int childPosition) {
        if (mIsExternal) {
            return mExtContactData.get(groupPosition).mPeople.get(childPosition);
        } else {
            return mContactData.get(groupPosition).mPeople.get(childPosition);
        }
    }

    public boolean isExternal() {
        return mIsExternal;
    }

    /**
     * Only the currently selected side is rebuilt. An empty query refills the cleared list in
     * place from the originals. Any other query replaces the list with a newly built one.
     */
    public void filterData(String rawQuery) {
        String query = rawQuery.toLowerCase();
        mLastQuery = query;
        if (isExternal()) {
            mExtContactData.clear();
            if (query.isEmpty()) {
                mExtContactData.addAll(mExtContactDataOriginal);
            } else {
                mExtContactData = filterArray(mExtContactDataOriginal, query);
            }
        } else {
            mContactData.clear();
            if (query.isEmpty()) {
                mContactData.addAll(mContactDataOriginal);
            } else {
                mContactData = filterArray(mContactDataOriginal, query);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Builds new groups holding only matching contacts, keeps department names, and drops groups
     * with no match. The query must already be lowercased.
     */
    private ArrayList<ContactGroup> filterArray(ArrayList<ContactGroup> originData, String query) {
        ArrayList<ContactGroup> resultData = new ArrayList<ContactGroup>();
        //noinspection Convert2streamapi
        for (ContactGroup currentGroup : originData) {
            ContactGroup filteredGroup = new ContactGroup();
            for (Contact currentContact : currentGroup.mPeople) {
                boolean isAdded = false;
                // Title and name match ignoring case. For example, the query "ann" matches the
                // name "Anna".
                if ((currentContact.mTitle != null && currentContact.mTitle.toLowerCase().contains(query)) || currentContact.getName().toLowerCase().contains(query)) {
                    filteredGroup.mPeople.add(currentContact);
                    isAdded = true;
                }
                // Phone numbers and email are searched as stored, against the lowercased query.
                if (!isAdded && currentContact.mMobile != null && !currentContact.mMobile.isEmpty() && currentContact.mMobile.contains(query)) {
                    filteredGroup.mPeople.add(currentContact);
                    isAdded = true;
                }
                if (!isAdded && currentContact.mMobile2 != null && !currentContact.mMobile2.isEmpty() && currentContact.mMobile2.contains(query)) {
                    filteredGroup.mPeople.add(currentContact);
                    isAdded = true;
                }
                if (!isAdded && currentContact.mPhone != null && !currentContact.mPhone.isEmpty() && currentContact.mPhone.contains(query)) {
                    filteredGroup.mPeople.add(currentContact);
                    isAdded = true;
                }

                if (!isAdded && currentContact.mEmail != null && !currentContact.mEmail.isEmpty() && currentContact.mEmail.contains(query)) {
                    filteredGroup.mPeople.add(currentContact);
                    isAdded = true;
                }

                // Keyboards is a comma-separated list. Each entry is lowercased and matched on its
                // own.
                if (!isAdded && currentContact.mKeywords != null && !currentContact.mKeywords.isEmpty()) {
                    //noinspection Convert2streamapi
                    for (String keyword : currentContact.mKeywords.split(",")) {
                        if (!isAdded && keyword.toLowerCase().contains(query)) {
                            filteredGroup.mPeople.add(currentContact);
                            isAdded = true;
                        }
                    }
                }
                // Company matches only count while the external list is selected.
                if (!isAdded && currentContact.mCompany != null && !currentContact.mCompany.isEmpty() && isExternal() && currentContact.mCompany.toLowerCase().contains(query)) {
                    filteredGroup.mPeople.add(currentContact);
                }
            }
            if (filteredGroup.mPeople.size() > 0) {
                filteredGroup.mDepartment = currentGroup.mDepartment;
                resultData.add(filteredGroup);
            }
        }

        return resultData;
    }

    private class ChildViewHolder {
        public TextView mHeadline;
        public TextView mSubHead;
        public TextView mThirdHead;
        public ImageView mListImage;
        public ImageView mPhoneStatus;
        public ImageView mVerificationCheckmark;
    }
}

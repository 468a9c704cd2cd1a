package dk.caldetor.android.ui;

import dk.caldetor.android.data.ContactGroup;

// Interface for sending info about action for group, if they take action based on group(ie. all user callin)
public interface OnListActionListener
{
    /**
     * FavouritesAdapter calls this from each group header's action button.
     */
    void onGroupActionButtonClicked(ContactGroup group);
}

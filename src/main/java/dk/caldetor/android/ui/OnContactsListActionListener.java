/*
 * Callbacks a contacts list raises for item taps, its footer button and group actions.
 */
package dk.caldetor.android.ui;

import dk.caldetor.android.data.Contact;
import dk.caldetor.android.data.ContactGroup;

public interface OnContactsListActionListener
{
    void onListItemClicked(Contact contact, boolean isExternal);
    void onFooterButtonClicked();
    void onGroupAction(ContactGroup group);
}

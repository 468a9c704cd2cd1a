/*
 * Plain holder. mPeople starts empty, so a group can be used before any contact is added.
 */
package dk.caldetor.android.data;

import java.util.ArrayList;

/**
 * A titled list of contacts: a department, a first letter, a favourites group or a day.
 */
public class ContactGroup {
    public String mDepartment;
    public ArrayList<Contact> mPeople = new ArrayList<>();
}

/*
 * Exercises PreferenceDataManager's stored favourites, group-in titles and tab order directly,
 * without any screen. Favourites are read back as a department followed by member ids, group-ins
 * as one comma-joined string, and tab items per position with fixed defaults.
 */
package dk.caldetor.android.utility;

import static dk.caldetor.android.utility.PreferenceDataManager.getUserInformation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import dk.caldetor.android.Harness;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.data.ContactGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceDataManagerTest {

    @Rule
    public final Harness harness = new Harness();

    private final Context app = Harness.app();

    /**
     * Renders each saved group as "department: uid uid", for example "Team: u3"; an empty group
     * gives "Team:".
     */
    private List<String> favourites() {
        List<String> out = new ArrayList<>();
        for (ContactGroup group : PreferenceDataManager.getFavouritesGroups(app)) {
            StringBuilder row = new StringBuilder(group.mDepartment + ":");
            for (Contact c : group.mPeople) {
                row.append(" ").append(c.mUID);
            }
            out.add(row.toString());
        }
        return out;
    }

    @Test
    public void favouritesSurviveSavingAndDefaultAddsGoToTheFrontGroup() throws Exception {
        harness.verify("u1");
        Contact carla = getUserInformation(app, "u3");
        ContactGroup team = new ContactGroup();
        team.mDepartment = "Team";
        team.mPeople.add(carla);
        PreferenceDataManager.saveFavouritesGroups(app, new ArrayList<>(Arrays.asList(team)));

        // Default adds put the default_name group in front of Team and place each new contact
        // first, so adding u2 and then u1 reads "u1 u2".
        PreferenceDataManager.addContactDefaultFavourites(app, getUserInformation(app, "u2"));
        PreferenceDataManager.addContactDefaultFavourites(app, getUserInformation(app, "u1"));
        assertEquals(Arrays.asList("default_name: u1 u2", "Team: u3"), favourites());
        assertTrue(PreferenceDataManager.isContactFavourite(app, carla));

        // Removal leaves Team saved with no members.
        PreferenceDataManager.removeContactFromFavourites(app, carla);
        assertFalse(PreferenceDataManager.isContactFavourite(app, carla));
        assertEquals(Arrays.asList("default_name: u1 u2", "Team:"), favourites());

        // Until contacts are stored again, no one can be resolved.
        app.getSharedPreferences(PreferenceDataManager.PREFS_STATUS, Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(Arrays.asList("default_name:", "Team:"), favourites());
    }

    @Test
    public void groupInsAreAListOfTitles() {
        PreferenceDataManager.saveGroupIn(app, "Sales");
        PreferenceDataManager.saveGroupIn(app, "Support");
        // Saving keeps the titles in order and does not merge "sales" with "Sales".
        PreferenceDataManager.saveGroupIn(app, "sales");
        assertEquals("Sales,Support,sales", PreferenceDataManager.getGroupIns(app));
        // Removal ignores case, so "SALES" drops both Sales and sales.
        PreferenceDataManager.saveGroupOut(app, "SALES");
        assertEquals("Support", PreferenceDataManager.getGroupIns(app));
        PreferenceDataManager.saveGroupOut(app, "Support");
        // With nothing left, the stored string is empty rather than null.
        assertEquals("", PreferenceDataManager.getGroupIns(app));
    }

    @Test
    public void tabItemsAreTheSavedOrderElseTheDefaults() {
        // With nothing saved, positions 0 to 3 give 11, 10, 18 and 100.
        assertEquals(Arrays.asList(11, 10, 18, 100), tabs());
        PreferenceDataManager.saveTabPosition(app, 0, 13);
        PreferenceDataManager.saveTabPosition(app, 3, 12);
        // Only the saved positions change; positions 1 and 2 keep their defaults.
        assertEquals(Arrays.asList(13, 10, 18, 12), tabs());
    }

    private List<Integer> tabs() {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            out.add(PreferenceDataManager.getTabItem(app, i));
        }
        return out;
    }
}

/*
 * Builds a tabbed pager whose pages are chosen by stored preferences. onCreate reads three tab
 * slots, drops the "me" slot unless the user is verified, and turns each remaining nav id into a
 * SamplePagerItem holding a title, the theme indicator color, a grey divider color, a
 * theme-colored icon and the id. onViewCreated then connects a ViewPager and SlidingTabLayout to
 * these items, so mTabs is filled before the view exists and switchTab works only once mViewPager
 * is set. The pager adapter creates page fragments from the items on demand and keeps the contacts
 * page so updateContactSorting can reload it.
 */
package dk.caldetor.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.caldetor.android.R;
import dk.caldetor.android.ui.SlidingTabLayout;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.util.ArrayList;
import java.util.List;

public class CustomSlidingTabsColorsFragment extends Fragment {

    /**
     * Set when the adapter first creates the contacts page; until then it is null and
     * updateContactSorting does nothing.
     */
    ContactsListFragment mContacts = null;

    private ViewPager mViewPager;

    /**
     * Page order for the pager, the tab colorizer and the adapter, which all index this list by
     * position.
     */
    private List<SamplePagerItem> mTabs = new ArrayList<>();

    /**
     * Selects the first page whose nav id equals navId, and does nothing if none matches.
     */
    public void switchTab(int navId) {

        // Example: with tabs for ids 13, 11 and 10, switchTab(11) selects page 1, while
        // switchTab(18) leaves the current page unchanged.
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i).mNavId == navId) {
                mViewPager.setCurrentItem(i);
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<SamplePagerItem> items = new ArrayList<>();
        // Each slot holding 14 for an unverified user is skipped, so the pager can end up with
        // fewer than three pages.
        for (int i = 0; i < 3; i++) {
            int navId = PreferenceDataManager.getTabItem(getActivity(), i);
            // The "me" tab is only shown to verified users
            if (navId == 14) {
                if (PreferenceDataManager.isUserVerified(getActivity())) {
                    items.add(createNewItem(navId));
                }
            } else {
                items.add(createNewItem(navId));
            }
        }

        for (SamplePagerItem item : items) {
            mTabs.add(item);
        }
    }

    /**
     * The title comes from the nav id; an id outside the switch leaves the title null.
     */
    private SamplePagerItem createNewItem(int navId) {
        int drawableId = getColorizedDrawable(navId);
        String title = null;
        switch (navId) {
            case 13:
                title = getString(R.string.quick_menu_latest);
                break;
            case 10:
                title = getString(R.string.quick_menu_favorites);
                break;
            case 18:
                title = getString(R.string.quick_menu_groups);
                break;
            case 11:
                title = getString(R.string.quick_menu_contacts);
                break;
            case 14:
                title = getString(R.string.quick_menu_me);
                break;
            case 12:
                title = getString(R.string.quick_menu_about);
                break;

            case 15:
                title = getString(R.string.quick_menu_news);
                break;
        }

        // The indicator uses the theme color resolved at creation; the divider is always grey.
        return new SamplePagerItem(title,
                ContextCompat.getColor(getActivity(), PreferenceDataManager.getColor(getActivity())),
                ContextCompat.getColor(getActivity(), R.color.grey),
                drawableId,
                navId);
    }

    /**
     * Picks the icon by nav id and then by stored theme color, e.g. nav id 10 with R.color.blue
     * gives tab_favorites_blue. Returns 0 when either the id or the color has no case. Id 11 maps
     * to the tab_group_* set and 18 to tab_groups_*.
     */
    private int getColorizedDrawable(int navId) {
        int drawable = 0;
        switch (navId) {
            case 13:
                switch (PreferenceDataManager.getColor(getActivity())) {
                    case R.color.green:
                        drawable = R.drawable.tab_latest_green;
                        break;
                    case R.color.blue:
                        drawable = R.drawable.tab_latest_blue;
                        break;
                    case R.color.orange:
                        drawable = R.drawable.tab_latest_orange;
                        break;
                    case R.color.purple:
                        drawable = R.drawable.tab_latest_purple;
                        break;
                    case R.color.blackish:
                        drawable = R.drawable.tab_latest_black;
                        break;
                }
                break;
            case 10:
                switch (PreferenceDataManager.getColor(getActivity())) {
                    case R.color.green:
                        drawable = R.drawable.tab_favorites_green;
                        break;
                    case R.color.blue:
                        drawable = R.drawable.tab_favorites_blue;
                        break;
                    case R.color.orange:
                        drawable = R.drawable.tab_favorites_orange;
                        break;
                    case R.color.purple:
                        drawable = R.drawable.tab_favorites_purple;
                        break;
                    case R.color.blackish:
                        drawable = R.drawable.tab_favorites_black;
                        break;
                }
                break;
            case 18:
                switch (PreferenceDataManager.getColor(getActivity())) {
                    case R.color.green:
                        drawable = R.drawable.tab_groups_green;
                        break;
                    case R.color.blue:
                        drawable = R.drawable.tab_groups_blue;
                        break;
                    case R.color.orange:
                        drawable = R.drawable.tab_groups_orange;
                        break;
                    case R.color.purple:
                        drawable = R.drawable.tab_groups_purple;
                        break;
                    case R.color.blackish:
                        drawable = R.drawable.tab_groups_black;
                        break;
                }
                break;
            case 11:
                switch (PreferenceDataManager.getColor(getActivity())) {
                    case R.color.green:
                        drawable = R.drawable.tab_group_green;
                        break;
                    case R.color.blue:
                        drawable = R.drawable.tab_group_blue;
                        break;
                    case R.color.orange:
                        drawable = R.drawable.tab_group_orange;
                        break;
                    case R.color.purple:
                        drawable = R.drawable.tab_group_purple;
                        break;
                    case R.color.blackish:
                        drawable = R.drawable.tab_group_black;
                        break;
                }
                break;

            case 15:
                switch (PreferenceDataManager.getColor(getActivity())) {
                    case R.color.green:
                        drawable = R.drawable.tab_news_green;
                        break;
                    case R.color.blue:
                        drawable = R.drawable.tab_news_blue;
                        break;
                    case R.color.orange:
                        drawable = R.drawable.tab_news_orange;
                        break;
                    case R.color.purple:
                        drawable = R.drawable.tab_news_purple;
                        break;
                    case R.color.blackish:
                        drawable = R.drawable.tab_news_black;
                        break;
                }
                break;

            case 14:
                switch (PreferenceDataManager.getColor(getActivity())) {
                    case R.color.green:
                        drawable = R.drawable.tab_me_green;
                        break;
                    case R.color.blue:
                        drawable = R.drawable.tab_me_blue;
                        break;
                    case R.color.orange:
                        drawable = R.drawable.tab_me_orange;
                        break;
                    case R.color.purple:
                        drawable = R.drawable.tab_me_purple;
                        break;
                    case R.color.blackish:
                        drawable = R.drawable.tab_me_black;
                        break;
                }
                break;
            case 12:
                switch (PreferenceDataManager.getColor(getActivity())) {
                    case R.color.green:
                        drawable = R.drawable.tab_about_green;
                        break;
                    case R.color.blue:
                        drawable = R.drawable.tab_about_blue;
                        break;
                    case R.color.orange:
                        drawable = R.drawable.tab_about_orange;
                        break;
                    case R.color.purple:
                        drawable = R.drawable.tab_about_purple;
                        break;
                    case R.color.blackish:
                        drawable = R.drawable.tab_about_black;
                        break;
                }
                break;
        }
        return drawable;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        mViewPager.setAdapter(new SampleFragmentPagerAdapter(getChildFragmentManager()));
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setCustomTabView(R.layout.tab_custom, R.id.tab_title);
        slidingTabLayout.setViewPager(mViewPager);

        // Set a TabColorizer to customize the indicator and divider colors. Here we just retrieve
        // the tab at the position, and return it's set color
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // Both colors are read from mTabs at the same position the adapter uses, so each
                // tab shows its own item's colors.
                return mTabs.get(position).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {

                return mTabs.get(position).getDividerColor();
            }

        });


    }

    /**
     * Forwards to the contacts page, which reloads its list and reads the current sort option.
     */
    public void updateContactSorting() {
        if (mContacts != null) {
            mContacts.updateSortingWithList();
        }
    }

    /**
     * Fixed description of one tab, built once in onCreate; every field is final.
     */
    static class SamplePagerItem {
        private final CharSequence mTitle;
        private final int mIndicatorColor;
        private final int mDividerColor;
        private final int mIcon;
        private final int mNavId;

        SamplePagerItem(CharSequence title, int indicatorColor, int dividerColor, int icon, int navId) {
            mTitle = title;
            mIndicatorColor = indicatorColor;
            mDividerColor = dividerColor;
            mIcon = icon;
            mNavId = navId;
        }

        /**
         * @return A new {@link Fragment} to be displayed by a {@link ViewPager}
         */

        Fragment createFragment() {
            // Creates a fresh fragment for the nav id; the contacts page is always in normal mode,
            // id 14 gets a detail fragment with an empty string and false, and an id with no case
            // returns null.
            switch (mNavId) {
                case 13:
                    return LatestFragment.newInstance();
                case 10:
                    return FavouritesFragment.newInstance();
                case 18:
                    return GroupFragment.newInstance();
                case 11:
                    return ContactsListFragment.newInstance(false);
                case 14:
                    return ContactDetailFragment.newInstance("", false);
                case 15:
                    return WebFragment.newInstance("http://app.example/v5/news");
                case 12:
                    return WebFragment.newInstance("http://portal.example/v5/about");

            }

            return null;
        }

        /**
         * @return the title which represents this tab. In this sample this is used directly by
         * {@link PagerAdapter#getPageTitle(int)}
         */
        CharSequence getTitle() {
            return mTitle;
        }

        /**
         * @return the color to be used for indicator on the {@link SlidingTabLayout}
         */
        int getIndicatorColor() {
            return mIndicatorColor;
        }

        /**
         * @return the color to be used for right divider on the {@link SlidingTabLayout}
         */
        int getDividerColor() {
            return mDividerColor;
        }

        /**
         * Drawable id chosen by getColorizedDrawable, or 0 when no icon matched.
         */
        int getIcon() {
            return mIcon;
        }
    }

    /**
     * An inner class so it can read mTabs and store the contacts page in mContacts.
     */
    public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {

        SampleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls getItem only when it has no fragment yet for a position,
            // so the reference is captured when the contacts page is first created; the cast holds
            // because id 11 always builds a ContactsListFragment.
            if (mTabs.get(i).mNavId == 11) {
                mContacts = (ContactsListFragment) mTabs.get(i).createFragment();
                return mContacts;
            } else {
                return mTabs.get(i).createFragment();
            }
        }

        @Override
        public int getCount() {
            // One page per tab item.
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position).getTitle();
        }

        /**
         * Not a pager adapter override; exposes each tab's drawable id by position.
         */
        public int getIcon(int position) {

            return mTabs.get(position).getIcon();
        }
    }
}

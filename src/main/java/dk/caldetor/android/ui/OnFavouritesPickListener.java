/*
 * Reports which group position was picked in a given favourites fragment.
 */
package dk.caldetor.android.ui;

import dk.caldetor.android.fragments.FavouritesFragment;

public interface OnFavouritesPickListener
{
    void onFavouritesPick(FavouritesFragment fragment, int groupPosition);
}

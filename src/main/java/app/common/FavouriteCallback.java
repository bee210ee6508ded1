package app.common;

/**
 * Told the position of the favourites row the user acted on.
 */
public interface FavouriteCallback {
    void onItemClick(int position);
}

package com.squareup.picasso;

/**
 * Stand-in accessor for Picasso 2.5.2's memory cache, which that version keeps package-private
 * (the app clears it when the help slideshow is left). Not part of the Picasso library.
 */
public final class PicassoTools {

    private PicassoTools() {
    }

    /**
     * Returns the memory cache of the given Picasso instance.
     */
    public static Cache memoryCache(Picasso picasso) {
        return picasso.cache;
    }
}

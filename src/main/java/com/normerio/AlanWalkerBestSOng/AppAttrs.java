package com.normerio.AlanWalkerBestSOng;

/**
 * The app's own attribute arrays that its custom views read.
 */
final class AppAttrs {

    /**
     * Attribute arrays in ascending id order, as obtainStyledAttributes needs them.
     */
    static final class Styleable {

        /**
         * aspectMode 0, heightRatio 1, ratioViewId 2, widthRatio 3 (res/values/attrs.xml).
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

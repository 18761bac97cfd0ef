package com.torveza.songs.lasthitrs;

/**
 * The attribute sets that the app's views read, as aapt generates them from res/values/attrs.xml.
 */
final class Attrs {

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

package com.mivorio.dev614087.app1008759;

/** Attribute arrays of the app's own views. */
final class Attrs {

    static final class Styleable {
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}

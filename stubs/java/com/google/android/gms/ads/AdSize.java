// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize (the public API is not served
// by the registry): a banner size in dp, or the fluid size.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize FLUID = new AdSize(-3, -4);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Only the FLUID instance counts as fluid here, while the SDK also counts an equal size of -3
     * by -4.
     */
    public boolean isFluid() {
        return this == FLUID;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AdSize && ((AdSize) other).mWidth == mWidth && ((AdSize) other).mHeight == mHeight;
    }

    @Override
    public int hashCode() {
        return 31 * mWidth + mHeight;
    }

    @Override
    public String toString() {
        return isFluid() ? "fluid" : mWidth + "x" + mHeight;
    }
}

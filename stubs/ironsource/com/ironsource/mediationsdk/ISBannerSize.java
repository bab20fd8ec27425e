package com.ironsource.mediationsdk;

/**
 * Stand-in for the IronSource SDK's banner sizes: the three that the app asks for, with their
 * heights in dp.
 */
public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize(50);
    public static final ISBannerSize LARGE = new ISBannerSize(90);
    public static final ISBannerSize RECTANGLE = new ISBannerSize(250);

    final int height;

    private ISBannerSize(int height) {
        this.height = height;
    }
}

/*
 * Builds a full-size layered container for video playback: a TextureView for frames, a
 * SubtitleView above it, an ad container, and a LinearLayout wrapping a RelativeLayout for the DAI
 * ad container. Each child gets a string tag, and the getters look views up by tag instead of
 * holding references. All three constructors run the same init, and the screen is kept on only
 * while the view is attached to a window.
 */
package com.torlelor.android.plus.mediaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.media3.ui.SubtitleView;

public class MediaPlayerSurface extends FrameLayout {
    private static final String TEXTURE_VIEW_TAG = "texture_view";
    private static final String SUBTITLE_VIEW_TAG = "subtitle_view";
    private static final String AD_CONTAINER_VIEW_TAG = "ad_container_view";
    private static final String AD_CONTAINER_DAI_LINEAR_WRAPPER_VIEW_TAG =
        "ad_container_dai_linear_wrapper_view";
    private static final String AD_CONTAINER_DAI_WRAPPER_VIEW_TAG =
        "ad_container_dai_wrapper_view";
    /**
     * One shared params object fills the parent in both directions and is reused for every direct
     * child.
     */
    public static final ViewGroup.LayoutParams LAYOUT_PARAMS =
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    public MediaPlayerSurface(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MediaPlayerSurface(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MediaPlayerSurface(Context context) {
        super(context);
        init(context);
    }

    /**
     * Children are added in drawing order, so later ones sit on top: texture, subtitles, ad
     * container, then the DAI wrapper.
     */
    private void init(Context context) {
        TextureView textureView = new TextureView(context);
        textureView.setTag(TEXTURE_VIEW_TAG);
        addView(textureView, LAYOUT_PARAMS);

        SubtitleView subtitleView = new SubtitleView(context);
        subtitleView.setTag(SUBTITLE_VIEW_TAG);
        addView(subtitleView, LAYOUT_PARAMS);

        FrameLayout adContainerView = new FrameLayout(context);
        adContainerView.setTag(AD_CONTAINER_VIEW_TAG);
        addView(adContainerView, LAYOUT_PARAMS);

        // Separate wrapper that hosts the DAI ad container
        LinearLayout adContainerDaiLinearWrapperView = new LinearLayout(context);
        addView(adContainerDaiLinearWrapperView, LAYOUT_PARAMS);
        // The wrapper is tagged, but no getter uses its tag; only its inner RelativeLayout is
        // looked up.
        adContainerDaiLinearWrapperView.setTag(AD_CONTAINER_DAI_LINEAR_WRAPPER_VIEW_TAG);

        RelativeLayout adContainerDaiWrapperView = new RelativeLayout(context);
        adContainerDaiWrapperView.setTag(AD_CONTAINER_DAI_WRAPPER_VIEW_TAG);

        // The inner layout fills the wrapper and carries a LinearLayout weight of 0.4.
        adContainerDaiLinearWrapperView.addView(
            adContainerDaiWrapperView,
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0.4f));
    }

    /**
     * findViewWithTag searches this view and its descendants on every call, and returns null if no
     * view has the tag.
     */
    public TextureView getTextureView() {
        return this.findViewWithTag(TEXTURE_VIEW_TAG);
    }

    public SubtitleView getSubtitleView() {
        return this.findViewWithTag(SUBTITLE_VIEW_TAG);
    }

    public ViewGroup getAdContainerView() {
        return this.findViewWithTag(AD_CONTAINER_VIEW_TAG);
    }

    /**
     * Returns the inner RelativeLayout, not the LinearLayout wrapper, found through the descendant
     * search.
     */
    public ViewGroup getAdContainerDaiWrapperView() {
        return this.findViewWithTag(AD_CONTAINER_DAI_WRAPPER_VIEW_TAG);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only delegates, so children are laid out by the normal FrameLayout rules.
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Keeps the screen awake while the surface is in a window. The flag is cleared on detach
        // so it does not outlive the player view.
        setKeepScreenOn(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setKeepScreenOn(false);
    }
}

package com.daimajia.slider.library.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Stand-in for the image slider library's (com.daimajia.slider:library) BaseSliderView: one slide
 * showing a drawable resource, loaded with Picasso. Only the members the app calls.
 */
public abstract class BaseSliderView {

    public enum ScaleType { CenterCrop }

    protected final Context mContext;
    private int mRes;
    private ScaleType mScaleType;

    protected BaseSliderView(Context context) {
        mContext = context;
    }

    /**
     * Sets the drawable resource of the slide.
     */
    public BaseSliderView image(int res) {
        mRes = res;
        return this;
    }

    public BaseSliderView setScaleType(ScaleType type) {
        mScaleType = type;
        return this;
    }

    /**
     * Builds the view of this slide.
     */
    public abstract View getView();

    /**
     * Loads the picture into the target with Picasso.
     */
    protected void bindAndShow(ImageView target) {
        RequestCreator request = Picasso.with(mContext).load(mRes);
        if (mScaleType == ScaleType.CenterCrop) {
            request.fit().centerCrop();
        }
        request.into(target);
    }
}

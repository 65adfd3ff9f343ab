package com.daimajia.slider.library.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for the image slider library's TextSliderView: a slide made of its picture (the app
 * sets no description).
 */
public class TextSliderView extends BaseSliderView {

    public TextSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        ImageView target = new ImageView(mContext);
        bindAndShow(target);
        return target;
    }
}

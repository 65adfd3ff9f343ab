/*
 * Shows help pictures in an image slider. The layout is inflated once. Each resume adds slides
 * from the settings' ordered picture list, and each pause removes them again and clears Picasso's
 * memory cache. Because of this pairing, slides are not added twice across pause and resume.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import scryptoTRACE.codepub.R;

/**
 * HelpFragment
 */
public class HelpFragment extends BaseFragment {
    public static final String TAG = HelpFragment.class.getSimpleName();

    public SliderLayout mDemoSlider;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initialize();

        this.rootView = inflater.inflate(R.layout.help, container, false);
        mDemoSlider = this.rootView.findViewById(R.id.helpslider);
        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mDemoSlider != null) {
            mDemoSlider.stopAutoCycle();
            mDemoSlider.removeAllSliders();
        }

        // Picasso.with returns a shared instance, so this frees the decoded slide images and also
        // any other images cached in that instance.
        PicassoTools.memoryCache(Picasso.with(getActivity())).clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mDemoSlider != null) {
            // The order of this list gives the slide order. Each entry is a drawable resource id
            // loaded into a text slide, cropped to fill.
            for (Integer drawable : this.settings.getHelpOrderedPictures()) {
                BaseSliderView textSliderView = new TextSliderView(getActivity());
                // set the picture and its scaling
                textSliderView.image(drawable).setScaleType(BaseSliderView.ScaleType.CenterCrop);

                // add the slide to the slider
                mDemoSlider.addSlider(textSliderView);
            }
            // Runs on every resume, after the slides have been added.
            mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        }
    }
}

package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.slider.library.SliderLayout;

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
        // Stays null if the layout has no such view, and onPause and onResume then skip the
        // slider.
        mDemoSlider = this.rootView.findViewById(R.id.helpslider);
        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mDemoSlider != null) {
            mDemoSlider.b();
            mDemoSlider.d();
        }

        c.i.a.t.a(getActivity()).g.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mDemoSlider != null) {
            // One slide per picture, in the order the settings return them.
            for (Integer drawable : this.settings.getHelpOrderedPictures()) {
                c.d.a.a.h.c_2 textSliderView = new c.d.a.a.h.d_2(getActivity());
                // set the picture and its scaling
                textSliderView.b = drawable;
                textSliderView.e = c.d.a.a.h.c_2.c_3.CenterCrop;

                // add the slide to the slider's adapter
                c.d.a.a.f_2 sliderAdapter = mDemoSlider.d;
                // Each slide is linked to the adapter before it is added to the adapter's list.
                textSliderView.d = sliderAdapter;
                sliderAdapter.b.add(textSliderView);
                sliderAdapter.b();
            }
            // The indicator is set after all slides have been added.
            mDemoSlider.setPresetIndicator(SliderLayout.d_2.Center_Bottom);
        }
    }
}

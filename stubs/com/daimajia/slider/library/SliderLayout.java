/*
 * showSlide empties a full-size FrameLayout and adds the view the chosen slide's getView returns,
 * wrapping the index: with 3 slides, 3 gives 0 and -1 gives 2. A swipe counts only past a quarter
 * of the width, and a leftward one advances. The indicator is a TextView reading "2 / 3", hidden
 * until setPresetIndicator. Cycling keeps running on an empty list but shows nothing.
 */
package com.daimajia.slider.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the image slider library's (com.daimajia.slider:library) SliderLayout: shows its
 * slides one at a time, moves on every 4 s until stopAutoCycle, and on a horizontal swipe.
 * Only the members the app calls.
 */
public class SliderLayout extends RelativeLayout {

    public enum PresetIndicators { Center_Bottom }

    private static final long CYCLE_MS = 4000;

    private final List<BaseSliderView> slides = new ArrayList<>();
    private final FrameLayout page;
    private final TextView indicator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int current;
    private float downX;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            showSlide(current + 1);
            handler.postDelayed(this, CYCLE_MS);
        }
    };

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        page = new FrameLayout(context);
        addView(page, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicator = new TextView(context);
        indicator.setVisibility(View.GONE);
        addView(indicator);
        handler.postDelayed(next, CYCLE_MS);
    }

    public void addSlider(BaseSliderView slide) {
        slides.add(slide);
        showSlide(slides.size() == 1 ? 0 : current);
    }

    public void removeAllSliders() {
        slides.clear();
        page.removeAllViews();
        current = 0;
        indicator.setText("");
    }

    public void stopAutoCycle() {
        handler.removeCallbacks(next);
    }

    public void setPresetIndicator(PresetIndicators preset) {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_BOTTOM);
        indicator.setLayoutParams(params);
        indicator.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > getWidth() / 4f) {
            showSlide(event.getX() < downX ? current + 1 : current - 1);
        }
        return true;
    }

    /**
     * Shows the slide at the given position, wrapping around at both ends.
     */
    private void showSlide(int position) {
        if (slides.isEmpty()) {
            return;
        }
        current = (position + slides.size()) % slides.size();
        page.removeAllViews();
        page.addView(slides.get(current).getView(),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicator.setText((current + 1) + " / " + slides.size());
    }
}

package app.scan.core.view.preview.result;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.scan.core.view.preview.ResultViewListener;

import java.util.Map;

/**
 * Shows the last results of a scan as a stack in a container of the layout, newest on top, at
 * most {@code max} of them, coloured by the product's style map.
 */
public class ResultStackView {
    /** The product's style: "textColor" and "validColor" (as #RRGGBB) when present. */
    public Map styleMap;
    public final int max;
    public final Context context;
    public RelativeLayout container;
    public LinearLayout stack;
    public ResultViewListener listener;

    public ResultStackView(RelativeLayout container, int max, Context context, ResultViewListener listener) {
        this.container = container;
        this.max = max;
        this.context = context;
        this.listener = listener;
        this.stack = new LinearLayout(context);
        this.stack.setOrientation(LinearLayout.VERTICAL);
        container.addView(stack);
    }

    /** Puts a result on top of the stack, drops the oldest beyond max and shows the stack. */
    public void addResult(String text) {
        if (stack == null) {
            return;
        }
        TextView row = new TextView(context);
        row.setText(text);
        row.setPadding(16, 8, 16, 8);
        Integer textColor = color("textColor");
        if (textColor != null) {
            row.setTextColor(textColor);
        }
        Integer background = color("validColor");
        if (background != null) {
            row.setBackgroundColor(background);
        }
        stack.addView(row, 0);
        while (stack.getChildCount() > max) {
            stack.removeViewAt(stack.getChildCount() - 1);
        }
        container.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.hideProgressBar();
        }
    }

    public Integer color(String key) {
        Object value = styleMap != null ? styleMap.get(key) : null;
        if (value == null) {
            return null;
        }
        try {
            return Color.parseColor(value.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Removes the stack from its container and drops the references to the screen. */
    public void release() {
        if (container != null && stack != null) {
            container.removeView(stack);
        }
        stack = null;
        listener = null;
    }
}

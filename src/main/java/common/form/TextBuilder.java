package common.form;

import android.widget.EditText;

import app.util.NetworkChecker;

import okhttp3.FormBody;

/**
 * Small text helpers for building form bodies and messages.
 */
public class TextBuilder
{

    /**
     * Adds the field's text under name, unless the field is empty.
     */
    public static void addField(EditText field, FormBody.Builder builder, String name)
    {
        String text = field.getText().toString();
        if (!text.isEmpty())
        {
            builder.add(name, NetworkChecker.encode(text));
        }
    }

    /**
     * The two texts joined, first then second.
     */
    public static String build(String first, String second)
    {
        return first + second;
    }

    /**
     * A builder that starts with text, for the caller to append to.
     */
    public static StringBuilder prefix(String text)
    {
        return new StringBuilder(text);
    }
}

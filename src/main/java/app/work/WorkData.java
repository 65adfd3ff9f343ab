package app.work;

import androidx.work.Data;

/**
 * The values a background work sends, read by key.
 */
public class WorkData
{
    public final Data data;

    public WorkData(Data data)
    {
        this.data = data;
    }

    /**
     * True when key holds a value of that type.
     */
    public boolean has(String key, Class<?> type)
    {
        return data.hasKeyWithValueOfType(key, type);
    }

    /**
     * The text under key, or null when there is none.
     */
    public String get(String key)
    {
        return data.getString(key);
    }
}

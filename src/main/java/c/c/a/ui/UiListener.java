/*
 * Callbacks a screen implements to show completion, clicks, warnings, messages, loading and
 * visibility.
 */
package c.c.a.ui;

public interface UiListener {

    public void onDone();

    public void onClick();

    public void onWarn();

    public void onMessage(Integer messageId, String message);

    public void setLoading(boolean status);

    public void setVisible(boolean status);
}

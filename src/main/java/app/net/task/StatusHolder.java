/*
 * Carries an HTTP status code for a handler message; the content argument is accepted but not
 * kept.
 */
package app.net.task;

public class StatusHolder
{
    public int statusCode;

    public StatusHolder(int statusCode, String content)
    {
        this.statusCode = statusCode;
    }
}

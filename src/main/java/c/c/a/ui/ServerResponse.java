package c.c.a.ui;

/**
 * The outcome of a registration request: 1 reinstall, 2 new user, 3 mismatch or wrong device,
 * 4 error, 5 delete, with the server's MSG= text (null when there was none).
 */
public class ServerResponse
{
    public int status;
    public String message;

    public ServerResponse(int status, String message)
    {
        this.status = status;
        this.message = message;
    }
}

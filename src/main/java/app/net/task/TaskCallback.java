/*
 * Callback for `ConfigDownloadTask`: `onFinished` comes first from the background work, then
 * `onResult` with one of the four status constants.
 */
package app.net.task;

public interface TaskCallback
{

    public static final int GENERAL_FAILURE_STATUS = 4;
    public static final int SUCCESS_STATUS = 1;
    public static final int UNAUTORIZED_USER = 2;
    public static final int FILE_TRANSFER_ERROR = 3;

    void onResult(int responseCode);

    /**
     * Invoked when the operation is completed
     */
    void onFinished();

}

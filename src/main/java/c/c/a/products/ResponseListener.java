/*
 * Callbacks for a server exchange: status, acknowledgement sent, cancellation and completion.
 */
package c.c.a.products;

public interface ResponseListener {

    public void onStatus(int status);

    public void onAckSent();

    public void onCancel();

    public void onComplete();
}

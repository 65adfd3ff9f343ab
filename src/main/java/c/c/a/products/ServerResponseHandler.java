/*
 * Reacts to the server's status for a product download. On a 2xx status it replaces the stored
 * code combinations, responses and code tuples with the products from the configuration, then
 * sends an acknowledgement through SyncAckTask that carries whether the database update succeeded.
 * Any other status skips both steps and reports the acknowledgement as sent at once. When the ack
 * task finishes it calls back into onAckSent, which forwards to the response listener.
 */
package c.c.a.products;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import app.model.Product;

import app.net.task.AckListener;
import app.net.task.ProductListener;
import app.net.task.SyncAckTask;

import com.prinolin.scrypto.configuration.ConfigurationManager;
import com.prinolin.scrypto.dao.DBInterface;

import okhttp3.Credentials;

import java.util.Map;

public class ServerResponseHandler implements ProductListener, AckListener {
    public static final String TAG = ServerResponseHandler.class.getSimpleName();

    public final DBInterface dbInterface;
    public final ConfigurationManager configurationManager;
    public final ResponseListener responseListener;
    public final Context context;

    public ServerResponseHandler(Context context,
                                 ConfigurationManager configurationManager,
                                 DBInterface dbInterface,
                                 ResponseListener responseListener){
        this.context = context;
        this.configurationManager = configurationManager;
        this.dbInterface = dbInterface;
        this.responseListener = responseListener;
    }

    public void handleResponse(Integer status){
        // Only 200 to 299 count as success; for example 204 passes and 304 goes to the else
        // branch.
        if (status >= 200 && status < 300) {
            boolean success = false;
            Map<Integer, Product> products = configurationManager.getProducts();
            if (products != null) {
                for (Product p : products.values()) {
                    new StringBuilder().append("Products from server XML file ")
                            .append(p.name).append(" - ").append(p.code)
                            .append(" ").append(p.id).toString();
                }
                // The three tables are emptied and then refilled. success becomes true only if all
                // five calls finish without an SQLiteException, and it stays false when there are
                // no products.
                try {
                    dbInterface.deleteAllCodeCombinations();
                    dbInterface.deleteAllResponses();
                    dbInterface.deleteAllCodeTuple();
                    dbInterface.insertCodeCombinationsBulk(products);
                    dbInterface.insertResponses(products);
                    success = true;
                } catch (SQLiteException e) {
                    Log.w(TAG, "SQLite Exception :" + e);
                }
            }

            // The acknowledgement is sent even when the update failed, with basic-auth credentials
            // built from the configured username and password.
            String authHeader = Credentials.basic(
                    configurationManager.getUsername(),
                    configurationManager.getPassword(context)
            );
            // The handler passes itself as the ack listener, so the task's completion comes back
            // to onAckSent.
            new SyncAckTask(
                    context,
                    configurationManager,
                    this,
                    authHeader
            ).execute(new Boolean[]{success});
        } else {
            responseListener.onAckSent();
        }
    }

    @Override
    public void onAckSent() {
        responseListener.onAckSent();
    }
}

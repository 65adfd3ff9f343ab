/*
 * Drives the start-up login screen. On resume it migrates settings, handles an expired sync, then
 * checks the stored user: it opens registration, goes to the main menu offline, uploads pending
 * results, or starts a sync check. The sync outcome code arrives in onSyncCheckResult, which may
 * start a login, show a PIN dialog, uninstall or reset the app, or open the main menu. A login
 * downloads configuration; onResult then verifies the credentials and refreshes stored products,
 * onAckSent loads result icons, and onSyncComplete opens the main menu as connected. Background
 * callbacks report progress and status through messageHandler.
 */
package app.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.scanner.core.activity.BaseActivity;
import app.icon.IconCallback;
import app.icon.IconLoader;
import app.icon.IconRequest;
import app.scanner.core.product.CompanyRecord;
import app.model.Product;
import app.scanner.core.product.ProductGroup;
import c.c.a.products.ResponseListener;
import c.c.a.products.ServerResponseHandler;
import app.executor.RequestDispatcher;
import app.net.task.AckListener;
import app.net.task.ConfigDownloadTask;
import app.net.task.ProductsDownloader;
import app.net.task.ProgressListener;
import app.net.task.ResultListener;
import app.net.task.SyncCheckTask;
import app.net.task.TaskCallback;
import app.net.task.UploadTask;
import app.scanner.core.util.ConfigHelper;
import app.util.DateFormatter;
import app.util.NetworkChecker;
import app.scanner.core.util.SyncHelper;

import com.prinolin.scrypto.configuration.ConfigurationManagerBase;
import com.prinolin.scrypto.controller.MainMenuActivity;
import com.prinolin.scrypto.controller.login.LoginActivity;
import com.prinolin.scrypto.controller.registration.FlavoredRegistrationActivity;
import com.prinolin.scrypto.dao.DBInterface;

import a.a.a.a.a_2;
import core.app.AppInfo;
import okhttp3.Credentials;

import java.lang.ref.WeakReference;
import java.net.PasswordAuthentication;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import scryptoTRACE.codepub.R;

/**
 * Implements every task callback itself, so each task started here is handed this activity as its
 * listener.
 */
public abstract class LoginFlowActivity extends BaseActivity
        implements ResultListener, TaskCallback, AckListener, ResponseListener, IconCallback, ProgressListener {
    public static final String TAG = LoginFlowActivity.class.getSimpleName();

    public ProgressBar progressBar;
    public TextView statusText;
    /**
     * Created in onCreate, so it must exist before onResume or any task callback posts to it.
     */
    public LoginHandler messageHandler;

    public ProductsDownloader downloadTask;
    public ConfigDownloadTask loginTask;
    public SyncCheckTask syncCheckTask;
    /**
     * Never assigned in the shown code except to null, but onPause still cancels it if set.
     */
    public AsyncTask<Boolean, Void, Void> checkTask;

    /**
     * Set only in onSyncCheckResult when the database reports pending results; goToMainMenu(true)
     * reads it to decide whether to upload.
     */
    public boolean hasResultsToSend;
    /**
     * Basic auth header built in onResume from the trimmed username and the stored password, then
     * passed to the upload task.
     */
    public String encodedCredentials;

    /**
     * Runs on the looper of the thread that creates it (onCreate, the UI thread), so tasks on
     * other threads can update views by posting messages.
     */
    public static class LoginHandler extends Handler {
        public final WeakReference<LoginFlowActivity> activityRef;

        public LoginHandler(LoginFlowActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity is held weakly, so a queued message does not keep a finished activity
            // reachable; if it was collected, the message is dropped.
            LoginFlowActivity activity = activityRef.get();
            if (activity != null) {
                // 101 carries a progress value, 102 a status text
                switch (msg.what) {
                    case 101:
                        // msg.obj must be a boxed Integer for 101 and a String for 102, or the
                        // cast throws.
                        int currentProgress = (int) msg.obj;
                        activity.progressBar.setProgress(currentProgress);
                        break;
                    case 102:
                        String status = (String) msg.obj;
                        activity.statusText.setVisibility(View.GONE);
                        activity.statusText.setText(status);
                        break;
                    default:
                        // Message not supported. Do nothing.
                }
            }
        }
    }

    /**
     * Finishing after the start keeps the user from returning to this screen with Back.
     */
    public final void openRegistration() {
        Intent intent = new Intent(this, FlavoredRegistrationActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * A blank username after trimming, or account validation turned off, both lead to registration
     * instead of a login.
     */
    public final void attemptLogin() {
        String username = this.configManager.getUsername().trim();
        if (!username.equals("")) {
            final boolean accountValidation = this.configManager.getAccountValidation();
            if (accountValidation) {
                String accountNumber = this.configManager.getPassword(this);
                PasswordAuthentication passwordAuthentication =
                        new PasswordAuthentication(username, accountNumber.toCharArray());
                // The password is published to the shared configuration before the download
                // starts; goToMainMenu(false) clears it again.
                ConfigurationManagerBase.setMessagePassword(accountNumber);

                this.progressBar.setVisibility(View.VISIBLE);
                // The bar moves 5 here, 10 in onFinished, 20 in onResult, then 20 to 80 through
                // onStatus.
                this.progressBar.setProgress(5);
                ConfigDownloadTask configTask = new ConfigDownloadTask(
                        this,
                        this.configManager,
                        this.configManager.getConfigurationServerUrl() + this.configPath,
                        this);
                this.loginTask = configTask;
                configTask.start();
                // Posted after the task has started, so a fast task may report progress before
                // this status appears.
                Message msg = this.messageHandler.obtainMessage(102, "XML file request");
                this.messageHandler.sendMessage(msg);
            } else {
                openRegistration();
            }
        } else {
            openRegistration();
        }
    }

    /**
     * Always returns true. The new task is kept in syncCheckTask so that onPause can cancel it and
     * onSyncCheckResult can read its message.
     */
    public final boolean startSyncCheck() {
        this.syncCheckTask = new SyncCheckTask(this);
        SyncHelper.startSyncCheck(this, this.configManager, this.syncCheckTask);

        return true;
    }

    private void updateProgress(int progress) {
        // The task progress is scaled and shifted by 20 on the bar
        int percentProgress = (int) (progress * 0.6f) + 20;
        // Maps task progress 0..100 to 20..80: 0 gives 20, 50 gives 30 + 20 = 50, 100 gives 60 +
        // 20 = 80.
        Message msg = this.messageHandler.obtainMessage(101, percentProgress);
        this.messageHandler.sendMessage(msg);
    }

    @Override
    public void onStatus(int progress) {
        this.updateProgress(progress);
    }

    @Override
    public void onSyncCheckResult(int result) {
        // Codes 6 and 8 skip recording the connection and synchro dates and republishing the
        // password; every other code records them.
        if (result != 6 && result != 8) {
            this.configManager.saveConnectionDate(new Date());
            this.configManager.saveSynchroDate("synchro_date", Calendar.getInstance().getTime());

            ConfigurationManagerBase.setMessagePassword(this.configManager.getPassword(this));
        }

        if (this.database != null) {
            // Remembers pending results so that a later goToMainMenu(true) uploads them.
            if (this.database.getResultsToSend() > 0) {
                this.hasResultsToSend = true;
            }

            // Requires syncCheckTask to be set. onPause and onResume set it to null.
            String message = this.syncCheckTask.message;
            final boolean hasMessage = message != null && !message.equals("");
            // The builder exists only when the sync message is non-empty. The cases below use it
            // only under hasMessage.
            AlertDialog.Builder alertDialog = hasMessage ?
                    new AlertDialog.Builder(this).setMessage(message).setCancelable(false) : null;

            // Codes 1 and 2 may lead to a login, 3 uninstalls, 4 asks for a PIN, 5 and 6 wipe data
            // and restart, and 7 and any other code open the main menu offline.
            switch (result) {
                case 1:
                    this.attemptLogin();
                    break;
                case 2:
                    // With no products stored a login is needed to download them; otherwise the
                    // menu opens as connected.
                    final boolean isProductTableEmpty = this.database.isProductsTableEmpty();
                    if (isProductTableEmpty) {
                        this.attemptLogin();
                    } else {
                        this.goToMainMenu(true);
                    }
                    break;
                case 3:
                    // Runs before either branch, so preparation happens whether or not the message
                    // dialog is shown.
                    this.prepareUninstall();
                    if (hasMessage) {
                        alertDialog.setPositiveButton(R.string.ok, new ExitListener(this))
                                .show();
                    } else {
                        // Asks the system to uninstall this app's own package; the activity
                        // finishes without waiting for the answer.
                        String packageUri = "package:" + BaseActivity.packageName;
                        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse(packageUri));

                        startActivity(intent);
                        finish();
                    }
                    break;
                case 4: {
                    // Case 4 builds its own dialog and reads syncCheckTask.message directly, so it
                    // does not depend on hasMessage.
                    View view = getLayoutInflater().inflate(R.layout.login_pin, (ViewGroup) getCurrentFocus());
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    TextView textView = view.findViewById(R.id.pin_text);
                    textView.setText(syncCheckTask.message);

                    EditText pinInput = view.findViewById(R.id.pin);

                    AlertDialog alert = builder.setView(view)
                            .setTitle(R.string.login_enter_pin)
                            .setCancelable(true)
                            .setNegativeButton(R.string.skip, new PinSkipListener(this, pinInput))
                            .setNeutralButton(R.string.login_request_pin, new PinRequestListener(this, pinInput))
                            .setPositiveButton(R.string.ok, new PinOkListener(this, pinInput))
                            .create();

                    // Forces the keyboard open once the PIN field takes focus.
                    pinInput.setOnFocusChangeListener(new SoftInputFocusListener(this, alert));
                    // Cancelling the dialog, which setCancelable(true) allows, finishes the
                    // activity instead of going on.
                    alert.setOnCancelListener(new PinCancelListener(this, pinInput));
                    alert.show();
                }
                break;
                case 5:
                    if (hasMessage) {
                        alertDialog.setPositiveButton(R.string.ok, new CloseDialogListener(this))
                                .show();
                    } else {
                        clearData();
                        AppInfo.openMain(this);
                    }
                    break;
                case 6:
                    clearData();
                    AppInfo.openMain(this);
                    break;
                case 7:
                    this.goToMainMenu(false);
                    break;
                // Same action as code 7, so unknown codes end in the offline main menu.
                default:
                    this.goToMainMenu(false);
                    break;
            }
        }
    }

    @Override
    public void onProgress(int progress) {
        // Hiding the bar goes through runOnUiThread, so it is safe from any calling thread; the
        // sync check itself starts on the calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginFlowActivity.this.progressBar.setVisibility(View.INVISIBLE);
            }
        });

        this.startSyncCheck();
    }

    @Override
    public void onResult(int result) {
        // Sets the bar to 20, the value updateProgress gives for progress 0.
        Message msg = this.messageHandler.obtainMessage(101, 20);
        this.messageHandler.sendMessage(msg);
        this.configManager.saveConnectionDate(new Date());
        this.configManager.saveSynchroDate("synchro_date", Calendar.getInstance().getTime());

        if (result == 1) {
            // compare the hashed app number with the imei of the configuration to verify credentials
            boolean success = a_2.c(this.configManager.getAppNumber(this)).equals(this.configManager.getUserImei());
            if (success) {
                // login
                this.configManager.saveSynchroDate("synchro_date", Calendar.getInstance().getTime());
                configManager.saveUsername(configManager.getUsername());

                msg = this.messageHandler.obtainMessage(102, "Downloading products");
                this.messageHandler.sendMessage(msg);

                ServerResponseHandler responseHandler = new ServerResponseHandler(this, configManager, database, this);
                // The product map from the configuration is keyed by product id; its values are
                // cast to Product below.
                Map products = responseHandler.configurationManager.getProducts();
                HashSet<Integer> changedIds = new HashSet<>();
                HashSet<Integer> unchangedIds = new HashSet<>();
                Map<Integer, Product> storedProducts = null;
                // If reading stored products fails, storedProducts stays null, nothing is deleted,
                // and every server product is downloaded.
                try {
                    storedProducts = responseHandler.dbInterface.getProducts();
                } catch (Exception e) {
                    // without stored products nothing is compared
                }
                // stored products that are gone or changed on the server are deleted
                if (storedProducts != null) {
                    // Example: stored ids {1,2,3} and server ids {2,3,4}, where 2 has the same
                    // update date and 3 a newer one, give changedIds {1,3} and unchangedIds {2}.
                    for (Product storedProduct : storedProducts.values()) {
                        int productId = storedProduct.id;
                        // Id 1 in the example is not on the server, so it is deleted and not
                        // downloaded.
                        if (!products.containsKey(productId)) {
                            changedIds.add(productId);
                            continue;
                        }
                        Product serverProduct = (Product) products.get(productId);
                        Calendar storedDate = Calendar.getInstance();
                        storedDate.setTime(storedProduct.updateDate);
                        Calendar serverDate = Calendar.getInstance();
                        serverDate.setTime(serverProduct.updateDate);
                        // Both calendars come from getInstance with the same defaults, so this
                        // compares the two update dates by their instant.
                        if (serverDate.equals(storedDate)) {
                            unchangedIds.add(productId);
                            continue;
                        }
                        changedIds.add(productId);
                    }
                    // Deletes only changed or removed products, so unchanged ones stay stored and
                    // are skipped below.
                    responseHandler.dbInterface.deleteProducts(changedIds);
                }
                // In the example the server ids {2,3,4} minus the unchanged {2} leave {3,4} to
                // download.
                HashSet<Integer> downloadIds = new HashSet<>(products.keySet());
                downloadIds.removeAll(unchangedIds);
                // A TreeMap hands the products to the downloader in ascending id order.
                TreeMap productsToDownload = new TreeMap<>();
                for (Integer productId : downloadIds) {
                    productsToDownload.put(productId, products.get(productId));
                }
                // An empty map skips the downloader and reports completion directly, as if a
                // download had finished.
                if (productsToDownload.size() > 0) {
                    new ProductsDownloader(responseHandler.context, responseHandler.dbInterface, responseHandler,
                            productsToDownload, responseHandler.configurationManager).start();
                } else {
                    // onStatus(100) moves the bar to 80, then a 200 response is handled the same
                    // way a finished download would be.
                    responseHandler.responseListener.onStatus(100);
                    responseHandler.handleResponse(200);
                }
            } else {
                // login not successful
                new AlertDialog.Builder(this)
                        .setMessage("Login not successful")
                        .setTitle("Login failed")
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                LoginFlowActivity.this.finish();
                            }
                        })
                        .show();
            }
        } else if (result == 2) {
            // Code 2 turns account validation off, so a later attemptLogin also goes straight to
            // registration.
            configManager.saveAccountValidation(false);
            this.openRegistration();
        } else if (result == 3) {
            // Code 3 goes to the same handler that onResume uses for the wrong_username marker.
            this.handleWrongUser();
        } else {
            // Any other code opens the main menu offline, which also clears the message password.
            this.goToMainMenu(false);
        }
    }

    /**
     * Publishes the connection state, optionally uploads pending results, then always opens the
     * main menu and finishes.
     */
    public void goToMainMenu(boolean connected) {
        ConfigurationManagerBase.setIsConnected(connected);
        // Offline, the message password is cleared so nothing later can use it.
        if (connected == false) {
            ConfigurationManagerBase.setMessagePassword(null);
        } else {
            // Uploads only when a sync check flagged results and the database still reports some,
            // so results already sent are not sent again.
            if (this.hasResultsToSend) {
                if (this.database != null && this.database.getResultsToSend() > 0) {
                    Message msg = this.messageHandler.obtainMessage(102, "Sending results");
                    this.messageHandler.sendMessage(msg);

                    // The upload is given no listener, so this activity gets no callback from it
                    // after it finishes below.
                    String encoded = Credentials.basic(configManager.getUsername(), configManager.getPassword(this));

                    RequestDispatcher.submit(
                            new UploadTask(this, null, this.database, encoded, this.configPath));
                }
            }
        }

        Intent intent = new Intent(this, MainMenuActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Task end leaves indeterminate mode; onCancel turns it back on.
     */
    @Override
    public void onComplete() {
        this.progressBar.setIndeterminate(false);
    }

    @Override
    public void onSyncComplete() {
        this.goToMainMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be called before setContentView, or the platform throws when the feature is
        // requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.login);
        this.progressBar = findViewById(R.id.progress_bar_horiz);

        this.statusText = findViewById(R.id.updateTextNoLogin);
        this.statusText.setVisibility(View.GONE);
        this.statusText.setText("");

        Context context = this;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Stores the first launch date once; later launches find the key and keep the old value.
        String last_software_update = settings.getString("software_update", null);
        if (last_software_update == null) {
            Calendar calendar = Calendar.getInstance();
            String date = DateFormatter.format(calendar.getTime());
            SharedPreferences.Editor pref = settings.edit();
            pref.putString("software_update", date);
            // commit() writes synchronously, so the date is saved before the activity goes on.
            pref.commit();
        }

        // Created last in onCreate; onResume and every callback that posts status depend on it.
        this.messageHandler = new LoginHandler(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels and drops every running task, so no callback from a paused screen acts on it
        // later.
        if (this.downloadTask != null) {
            this.downloadTask.cancel(true);
            this.downloadTask = null;
        }
        if (this.loginTask != null) {
            this.loginTask.cancel(true);
            this.loginTask = null;
        }
        if (this.syncCheckTask != null) {
            this.syncCheckTask.cancel(true);
            this.syncCheckTask = null;
        }
        if (this.checkTask != null) {
            this.checkTask.cancel(true);
            this.checkTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.progressBar.setVisibility(View.INVISIBLE);

        // The cast requires the concrete activity to be LoginActivity, or onResume throws
        // ClassCastException.
        LoginActivity activity = (LoginActivity) this;

        ConfigHelper.init(activity);

        // Check whether version was updated and take action
        int configVersion = activity.configManager.getVersion();
        // Stays 0 if the package lookup fails, and then the whole version migration below is
        // skipped.
        int appVersion = 0;
        try {
            appVersion = activity.configManager.getApplicationVersion(activity);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LoginActivity.TAG, "Error on package name", e);
        }
        if (appVersion > 0) {
            // A stored configuration version below 95 gets the older recognition settings and the
            // current app version saved.
            if (configVersion < 95) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor prefEditor = settings.edit();
                prefEditor.putString("min_recognition_lines", "25");
                prefEditor.putString("ratio_variation", "5");
                // commit() finishes before the second editor below runs, so its values are written
                // afterward and are the ones kept for shared keys.
                prefEditor.commit();
                activity.configManager.saveVersion(appVersion);
            }
            // Runs on every resume with a known app version, whatever the stored configuration
            // version is.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor prefEditor = settings.edit();
            prefEditor.putString("min_recognition_lines", "10");
            prefEditor.putString("shift_threshold", "0.4");
            prefEditor.apply();

            // Receives the stored and current versions, so the migration can act on the version
            // gap; the threshold passed is 88.
            SyncHelper.migrateSettings(configVersion, appVersion, 88, activity.configManager, true);
        }

        // Starts each resume with no tasks held, matching the state onPause leaves.
        this.downloadTask = null;
        this.loginTask = null;
        this.syncCheckTask = null;
        this.checkTask = null;

        // A result of -1 means the last synchronization has expired: stored data is wiped and the
        // expired flag is set.
        int expired = this.configManager.checkLastSynchronization();
        ConfigurationManagerBase.setExpired(false);
        // The expired flag is reset to false first, so it reflects only this resume's check.
        if (expired == -1) {
            this.database.zapDatabase(true, true, true, false);
            ConfigurationManagerBase.setExpired(true);
        }

        String username = this.configManager.getUsername();
        // The stored username wrong_username is a marker value checked before the empty and online
        // checks.
        if (username.equals("wrong_username")) {
            this.handleWrongUser();
        } else if (this.configManager.getUsername().equals("")) {
            this.openRegistration();
        } else {
            // Without a network the menu opens offline with no upload or sync attempt.
            boolean isOnline = NetworkChecker.isConnected(this);
            if (!isOnline) {
                goToMainMenu(false);
            } else {
                username = this.configManager.getUsername().trim();
                String password = this.configManager.getPassword(this);
                // Builds the Basic header from the trimmed username and the password before they
                // are checked.
                this.encodedCredentials = Credentials.basic(username, password);

                // Any empty username, password or header ends in the offline menu instead of
                // contacting the server.
                if (username == null || username.isEmpty()
                        || password == null || password.isEmpty()
                        || this.encodedCredentials == null || this.encodedCredentials.isEmpty()) {
                    this.goToMainMenu(false);
                } else {
                    // With no database nothing further starts, and the screen stays with the bar
                    // hidden.
                    if (this.database != null) {
                        if (this.database.getResultsToSend() > 0) {
                            this.progressBar.setVisibility(View.VISIBLE);
                            Message msg = this.messageHandler.obtainMessage(102, "Sending results");
                            this.messageHandler.sendMessage(msg);
                            // Pending results are uploaded first with this activity as listener;
                            // otherwise a sync check starts at once.
                            RequestDispatcher.submit(
                                    new UploadTask(this, this, this.database, this.encodedCredentials, this.configPath));
                        } else {
                            this.startSyncCheck();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onFinished() {
        // Moves the bar to 10 after the configuration file arrives, between the 5 from
        // attemptLogin and the 20 from onResult.
        Message msg = this.messageHandler.obtainMessage(102, "Parsing XML file");
        this.messageHandler.sendMessage(msg);
        this.progressBar.setProgress(10);
    }

    /**
     * Cancellation switches the bar to indeterminate, since no progress value applies.
     */
    @Override
    public void onCancel() {
        this.progressBar.setIndeterminate(true);
    }

    @Override
    public void onAckSent() {
        // Queues one icon request per product group of every company in the configuration, then
        // starts the loader.
        IconLoader loader = new IconLoader(this.configManager, this, this);
        try {
            for (CompanyRecord company : loader.configManager.getXMLReader().getCompanies()) {
                for (ProductGroup group : company.groups.values()) {
                    IconRequest request = new IconRequest(company.name, group);
                    loader.iconRequests.add(request);
                }
            }
            // The iterator is taken only after all requests are added, so the loader walks the
            // complete list.
            loader.iterator = loader.iconRequests.iterator();
            loader.start();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure no icons are loaded and the loader's callback is told the sync is
            // complete instead.
            loader.callback.onSyncComplete();
        }

        // Posted whether or not icon loading started.
        Message msg = this.messageHandler.obtainMessage(102, "Loading result Icons");
        this.messageHandler.sendMessage(msg);
    }

}

/*
 * Shows usage figures from the settings and the database: profile name, last sync and connection
 * dates, and the count of stored results. The reset button asks for confirmation with yes and no.
 * On yes it deletes all history results and reloads the count. Both database steps do nothing when
 * dbInterface is null, and the count view then keeps the text from its layout.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prinolin.scrypto.dao.DBInterface;

import app.util.DateFormatter;
import scryptoTRACE.codepub.R;

public class UsageFragment extends DbFragment {

    public TextView resultCountView;

    /**
     * Clear history
     */
    public static void clearHistory(UsageFragment fragment) {

        // reset only if database instance is available

        DBInterface dbInterface = fragment.dbInterface;
        // Static and given the fragment, so it acts on that instance's dbInterface. A null
        // instance leaves the history untouched.
        if (dbInterface != null) {

            // reset history
            dbInterface.deleteAllHistoryResults();
        }
    }

    /**
     * Update result count
     */
    public final void updateResultCount() {

        // update only if database instance is available

        if (this.dbInterface != null) {

            // show result count
            int count = this.dbInterface.getNumberOfResults();
            // Concatenating with "" turns the int into text. Passing the int alone to setText
            // would be read as a string resource id.
            this.resultCountView.setText("" + count);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.initialize();

        // save result count text view

        this.rootView = inflater.inflate(R.layout.usage, container, false);
        this.resultCountView = rootView.findViewById(R.id.usage_number_scan);

        // set profile name

        TextView txtProfileName = rootView.findViewById(R.id.usage_profile);
        txtProfileName.setText(this.settings.getUsername());

        // set last synchronization date

        TextView txtSync = rootView.findViewById(R.id.usage_last_sync);
        // Both dates are read once, when the view is created, and are not refreshed until the view
        // is rebuilt.
        txtSync.setText(DateFormatter.format(DateFormatter.toDate(this.settings.getSynchrDate())));

        // set last connection date

        TextView txtLastConn = rootView.findViewById(R.id.usage_last_connection);
        txtLastConn.setText(DateFormatter.format(DateFormatter.toDate(this.settings.getConnecionDate())));

        // set result count

        this.updateResultCount();

        // set on reset button click event

        Button btnReset = rootView.findViewById(R.id.usage_reset_button);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ask for action confirmation

                AlertDialog.Builder builder = new AlertDialog.Builder(UsageFragment.this.getActivity());

                // Not cancelable, so the dialog closes only through yes or no. No leaves the
                // history untouched.
                builder.setMessage(R.string.reset_stat_msg_confirmation)
                        .setCancelable(false)
                        .setNegativeButton(R.string.msg_no, null)
                        .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // clear history and update result count

                                UsageFragment.clearHistory(UsageFragment.this);
                                // Reloads the count right after deletion, so the view shows the
                                // emptied history.
                                UsageFragment.this.updateResultCount();
                            }
                        }).show();
            }
        });

        Button btnOutdatedSync = rootView.findViewById(R.id.outdated_sync_button);

        return rootView;
    }
}

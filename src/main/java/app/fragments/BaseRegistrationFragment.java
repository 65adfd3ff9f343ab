package app.fragments;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import c.c.a.ui.ServerResponse;
import c.c.a.ui.UiListener;
import app.util.touch.MultiTouchListener;
import scryptoTRACE.codepub.R;

/**
 * Base class of the registration fragments.
 * <p>
 * Receives the messages of the registration tasks and shows their result.
 */

public abstract class BaseRegistrationFragment extends BaseFragment {

    public static final String TAG = BaseRegistrationFragment.class.getSimpleName();


    /**
     * The owning activity listener
     */
    public UiListener listener;


    public abstract void onRegistrationResult(ServerResponse response);

    /**
     * The multi touch listener for checking test pointers
     */
    public MultiTouchListener touchDetector;


    /**
     * The handler implementation that receives HTTP callback messages
     */
    public static class ResponseHandler extends Handler {

        /**
         * A weak reference lets the fragment be collected while messages are still queued.
         * Messages arriving after that are dropped.
         */
        public final WeakReference<BaseRegistrationFragment> ownerRef;

        public ResponseHandler(BaseRegistrationFragment owner) {
            this.ownerRef = new WeakReference<BaseRegistrationFragment>(owner);
        }

        @Override
        public void handleMessage(Message msg) {

            BaseRegistrationFragment owner = ownerRef.get();

            if (owner != null) {

                // what 557 carries a ServerResponse in obj. What 853 only signals a retry timeout,
                // and other values are ignored.
                switch (msg.what) {
                    // registration result
                    case 557:
                        owner.onRegistrationResult((ServerResponse) msg.obj);
                        break;
                    // retry timeout
                    case 853:
                        owner.onRetryTimeout();
                }
            }
        }
    }

    public abstract void onRetryTimeout();

    /**
     * The message handler instance
     */
    public final ResponseHandler messageHandler = new ResponseHandler(this);



    /**
     * Shows a text with the result of the last action
     */
    public void showResult(TextView outputView, ServerResponse response) {


            // Status 5 shows the server message only when it is non-empty, otherwise the view
            // keeps its previous text. For other statuses the view is just made visible.
            if (response.status == 5)
            {
                if ((response.message != null) && (!response.message.isEmpty())) {
                    outputView.setText(response.message);
                }
            }
            else if (response.status == 4) {
                outputView.setText(getResources().getString(R.string.registration_no_connection));
            }

            outputView.setVisibility(View.VISIBLE);


    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // register listener as required

        try {
            // A host that is not a UiListener fails here, rethrown with the activity's name in the
            // message.
            this.listener = (UiListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "Must implement RegistrationTaskListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach so the fragment keeps no reference to the old activity.
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        //Clear multi touches
        if (this.touchDetector != null) {
            // Touches gathered before a pause do not count toward a gesture after resume.
            this.touchDetector.touches.clear();
        }
    }


}

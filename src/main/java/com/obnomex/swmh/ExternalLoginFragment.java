/*
 * A login dialog for an external subscription. The user's email and password go to submitLogin,
 * which shows a progress view and runs a ValidateTask with an AboAccessChecker built from them.
 * The task reports to aboListener, which hides the progress view and shows a message chosen by the
 * returned status. On success it also posts an access-update event and closes the dialog.
 * onCreateView must run before any click, since it binds the views and the forgot-password URL
 * that both listeners read.
 */
package com.obnomex.swmh;

import androidx.fragment.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.ValidateTask;
import com.obnomex.p4p.catalog.CachedAbo;
import com.obnomex.swmh.abo.AboAccessChecker;

import de.tortador.pnpdigital.R;

public class ExternalLoginFragment extends PositionDialog {
    protected EditText emailField;
    protected EditText passwordField;
    protected View loginButton;
    protected View progressView;
    protected View infoButton;
    protected String forgotPassUrl;

    protected void submitLogin() {
        String email = emailField.getText().toString();
        String pw = passwordField.getText().toString();

        // An empty email or password stops here with no message, so no task runs and the progress
        // view stays hidden.
        if(email.length() < 1 || pw.length() < 1)
            return;

        // The progress view is shown before the task starts and is hidden again in onFinished,
        // whatever the result.
        progressView.setVisibility(View.VISIBLE);

        try {
            hideKeyboard(getView());
            // The checker is passed in as the store and comes back as aboStore in onFinished,
            // where it is cast back to AboAccessChecker.
            new ValidateTask(new AboAccessChecker(email, pw),
                    aboListener) .execute((Void)null);
        } catch(Exception e) {

        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This listener is set only on the login button and, when a forgot-password URL is
            // configured, on the info button, so any other view reaching here is the info button.
            if(v == loginButton) {
                submitLogin();
            }
            else {
                getMainActivity().showBigPopup(forgotPassUrl);
            }
        }
    };

    private final ValidateTask.ResultListener aboListener = new ValidateTask.ResultListener() {
        @Override
        public void onStarted(CachedAbo aboStore) {

        }

        @Override
        public void onFinished(CachedAbo.AboStatus result, CachedAbo aboStore) {
            if(progressView != null)
                progressView.setVisibility(View.INVISIBLE);

            // The cast relies on submitLogin creating the task with an AboAccessChecker.
            AboAccessChecker checker = (AboAccessChecker) aboStore;

            P4PActivity a = getMainActivity();
            // Without an activity (fragment detached) no message is shown and the dialog is not
            // closed.
            if(a == null)
                return;

            if(result == CachedAbo.AboStatus.INVALID) {
                a.showMsgOkDialog(0, R.string.extAboFailed, 0, null);
            }
            else if (result == CachedAbo.AboStatus.FAILED_TO_CHECK) {
                a.showMsgOkDialog(0, R.string.networkErrorTryAgain, 0, null);
            }
            else {
                a.showMsgOkDialog(0, checker.hasEditions() ? R.string.extAboSuccess : R.string.extAboSuccessNoAbo, 0, null);
                EventBus.post("evDocAccessUpdated", null);
                // On phones the fragment runs as a frameless dialog (see onCreate) and is
                // dismissed. Elsewhere it is removed by a transaction, and commitAllowingStateLoss
                // lets the removal go through even after the activity saved its state.
                if(PNPApp.getInstance2().isPhone()) {
                    dismiss();
                } else {
                    try {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.remove(ExternalLoginFragment.this);
                        transaction.commitAllowingStateLoss();
                    } catch(Exception e) {

                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The style must be set in onCreate, before the dialog is built; only phones get the
        // frameless Holo light dialog look.
        if(PNPApp.getInstance2().isPhone())
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle state) {
        View root = inf.inflate(R.layout.external_abo_fragment, parent, false);

        addDismissBtn(root, R.id.externalPopupCloseBtn);
        addDismissBtn(root, R.id.externalCancelBtn);

        if(PNPApp.getInstance2().isTablet2())
            addDismissBtn(root, R.id.closeLayer);

        // Read on every view creation, so the info button follows the current config value.
        forgotPassUrl = PNPApp.getInstance2()
                .getAppState()
                .getConfig()
                .getValue("forgotPassUrl");

        loginButton = root.findViewById(R.id.externalLoginBtn);
        loginButton.setOnClickListener(clickListener);

        progressView = root.findViewById(R.id.externalLoginProgress);
        progressView.setVisibility(View.INVISIBLE);

        emailField = root.findViewById(R.id.externalLoginEdit);
        passwordField = root.findViewById(R.id.externalPasswordEdit);

        infoButton = root.findViewById(R.id.externalInfoBtn);

        // With a null or empty URL the info button gets no listener, so clickListener never opens
        // an empty URL.
        if(forgotPassUrl != null && forgotPassUrl.length() > 0)
            infoButton.setOnClickListener(clickListener);

        return root;
    }
}

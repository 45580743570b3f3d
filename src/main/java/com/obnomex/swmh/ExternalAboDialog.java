/*
 * Shows a login form for external subscription credentials, either as a frameless dialog or as an
 * embedded fragment, depending on the app's dialog mode. onCreateView inflates the layout, wires
 * the click listeners and reads the forgot-password URL from the app params. The login button runs
 * attemptLogin, which starts a LoginTask; its callback hides the progress view and closes the form
 * only on success. The info button opens the forgot-password URL through MainActivity, but only
 * when that URL is non-empty.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.LoginCallback;
import com.obnomex.p4p.LoginTask;
import com.obnomex.p4p.data.AccountInfo;
import com.obnomex.swmh.login.ExternalAboCredentials;

import de.tortador.pnpdigital.R;

public class ExternalAboDialog extends PNPDialogFragment {

    public static final String TAG = "ExternalAboDialog";


    protected String forgotPassUrl;
    protected View loginBtn,loginProgress,infoBtn;
    protected EditText loginEdit,passwordEdit;

    /**
     * A single listener serves both the login and info buttons, and tells them apart by comparing
     * the clicked view with the stored fields.
     */
    private final View.OnClickListener clickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == loginBtn) {
                attemptLogin();
            }else if(v == infoBtn){
                if(forgotPassUrl != null && forgotPassUrl.length() > 0){
                    // The hosting activity must be a MainActivity, or this cast throws.
                    MainActivity act = (MainActivity) getActivity();
                    act.openWebPage(forgotPassUrl);
                }
            }
        }
    };

    // dismisses the dialog, or removes the fragment when it is not shown as a dialog
    private void close() {
        if (PNPApp.getInstance().isDialogMode()) {
            dismiss();
            return;
        }
        try {
            getActivity().getSupportFragmentManager().a().a(this).c();
        } catch (Exception e) {
        }
    }

    protected final void attemptLogin() {
        String mail = loginEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        // If the mail or the password is empty, the method returns with no feedback and the
        // progress view stays hidden.
        if (mail.length() <= 0 || password.length() <= 0)
            return;

        // The progress view stays visible until loginCallback reports a result.
        loginProgress.setVisibility(View.VISIBLE);


        try {
            hideSoftInput(getView());
            ExternalAboCredentials credentials = new ExternalAboCredentials(mail,password);

            new LoginTask(credentials, loginCallback).execute((Void)null);
        } catch (Exception e) {
        }
    }

    private final LoginCallback loginCallback = new LoginCallback() {
        @Override
        public void onLoginResult(AccountInfo account, boolean loginOK, Exception error) {
            // The progress view is hidden for both outcomes; on failure the form stays open for
            // another try, and the error is not shown.
            loginProgress.setVisibility(View.INVISIBLE);
            if (!loginOK) {
                return;
            }

            close();
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frameless dialog style is set only in dialog mode, so in embedded mode the fragment
        // keeps its default look.
        if(PNPApp.getInstance().isDialogMode())
        setStyle(DialogFragment.STYLE_NO_FRAME,android.R.style.Theme_Holo_Light_Dialog);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        root = inflater.inflate(R.layout.external_abo_fragment, container, false);

        setClickListenerById(root, R.id.externalPopupCloseBtn);
        setClickListenerById(root, R.id.externalCancelBtn);

        // The background close layer reacts to taps only on large layouts.
        if (PNPApp.getInstance().isLargeLayout())
            setClickListenerById(root, R.id.closeLayer);

                forgotPassUrl = PNPApp.getInstance().getAppData().getParams().getString("forgotPassUrl");

        loginBtn = root.findViewById(R.id.externalLoginBtn);
        loginBtn.setOnClickListener(clickListener2);

        loginProgress = root.findViewById(R.id.externalLoginProgress);
        loginProgress.setVisibility(View.INVISIBLE);

        loginEdit = (EditText) root.findViewById(R.id.externalLoginEdit);
        passwordEdit = (EditText) root.findViewById(R.id.externalPasswordEdit);

        infoBtn = root.findViewById(R.id.externalInfoBtn);
        // Without a URL the info button gets no listener, so tapping it does nothing.
        if(forgotPassUrl != null && forgotPassUrl.length() > 0)
            infoBtn.setOnClickListener(clickListener2);

        return root;
    }
}

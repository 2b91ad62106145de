/*
 * Runs fingerprint authentication with a caller-supplied cipher and reports the outcome to a
 * listener. setCipher and setAuthResultListener must be called before the fragment is shown. Each
 * resume starts a fresh scan with a new CancellationSignal. Pause and the cancel button stop the
 * scan through cancelAuthentication, which sets a flag so that the error callback caused by the
 * cancel is ignored. Success or a lockout error reports to the listener and dismisses; other
 * errors and single failures only update the message text.
 */
package com.rentafen.icommunity.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import com.rentafen.icommunity.R;
import com.rentafen.icommunity.util.ToastUtil;

import javax.crypto.Cipher;

/**
 * FingerprintManager and getSystemService(Class) need API 23, so callers must check the version
 * first.
 */
@RequiresApi(Build.VERSION_CODES.M)
public class FingerprintDialogFragment extends DialogFragment {

    private Cipher cipher;

    private FingerprintManager fingerprintManager;

    private CancellationSignal cancellationSignal;

    private AuthResultListener authResultListener;

    private TextView errorText;

    private Activity activity;

    /**
     * Set only by our own cancel and cleared when a new scan starts. It separates a self-inflicted
     * cancel error from a real one.
     */
    private boolean cancelled;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fingerprintManager = getContext().getSystemService(FingerprintManager.class);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fingerprint, container, false);
        errorText = v.findViewById(R.id.error_msg);
        TextView cancelText = v.findViewById(R.id.cancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Also cancels the scan here, because onPause may not have run yet when the user
                // taps cancel.
                dismiss();
                cancelAuthentication();
            }
        });
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor while the fragment is not in the foreground. onResume starts a new
        // scan.
        cancelAuthentication();
    }

    @Override
    public void onResume() {
        super.onResume();
        // setCipher must be called before the dialog is shown. The same cipher is wrapped again on
        // every resume. A dialog the system recreated (after a rotation, say) has lost its cipher
        // and listener, so it closes.
        if (cipher == null) {
            dismiss();
            return;
        }
        authenticate(cipher);
    }

    private void authenticate(Cipher cipher) {
        cancelled = false;
        cancellationSignal = new CancellationSignal();
        FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // Errors after our own cancel are ignored. Any other error is shown, but only a
                // lockout closes the dialog and reports false.
                if (!cancelled) {
                    errorText.setText(errString);
                    if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                        ToastUtil.show(activity, errString + "");
                        if (authResultListener != null) {
                            authResultListener.onResult(false);
                        }
                        dismiss();
                    }
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A single unrecognized finger reports false while the dialog stays open and
                // scanning, so the listener may get several false results before a true one.
                errorText.setText("指纹认证失败，请再试一次");
                if (authResultListener != null) {
                    authResultListener.onResult(false);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                errorText.setText(helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (authResultListener != null) {
                    authResultListener.onResult(true);
                }
                dismiss();
            }
        }, null);
    }

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public void setAuthResultListener(AuthResultListener listener) {
        authResultListener = listener;
    }

    /**
     * Doing nothing when no signal is held makes a second call (cancel tap followed by onPause) a
     * no-op.
     */
    private void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
            cancelled = true;
        }
    }

    public interface AuthResultListener {
        void onResult(Boolean success);
    }
}

/*
 * A bottom action sheet offering other ways to log in: face, fingerprint, password or code.
 * Subclasses supply one callback per option, and each tap runs its callback and then cancels the
 * sheet. Before showing, the face and fingerprint buttons are hidden by three checks against
 * BiometricChecker and the biometric settings stored for the saved username. onLoginMoreShown is
 * then handed the dialog once those checks are done.
 */
package com.rentafen.icommunity.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rentafen.icommunity.R;
import com.rentafen.icommunity.store.ReservoirHelper;
import com.rentafen.icommunity.util.BiometricChecker;

/**
 * Abstract so that the screen creating it supplies the login actions inline.
 */
public abstract class LoginMoreDialog extends Dialog {

    private Activity activity;

    public LoginMoreDialog(Activity activity) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
    }

    private void bindClickListeners() {
        findViewById(R.id.btn_face_id_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFaceLoginClick();
                cancel();
            }
        });

        findViewById(R.id.btn_finger_id_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFingerLoginClick();
                cancel();
            }
        });

        findViewById(R.id.btn_password_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPasswordLoginClick();
                cancel();
            }
        });
        findViewById(R.id.btn_code_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCodeLoginClick();
                cancel();
            }
        });

        findViewById(com.jph.takephoto.R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    /**
     * Each check can only hide a button, never reveal one, so a button hidden by any rule stays
     * hidden. The fingerprint button also needs the stored finger setting to be on.
     */
    private void hideUnavailableOptions() {
        BiometricChecker checker = new BiometricChecker(activity);
        if (!checker.isFingerprintAvailable()) {
            findViewById(R.id.btn_finger_id_login).setVisibility(View.GONE);
        }
        if (!checker.isFaceAvailable()) {
            findViewById(R.id.btn_face_id_login).setVisibility(View.GONE);
        }
        // Settings are looked up by the stored username. The result is used without a null check.
        boolean fingerOpen = ReservoirHelper.INSTANCE.getBiometricSettingMapByPhone(
                ReservoirHelper.INSTANCE.getUsername()
        ).getFingerOpen();
        if(!fingerOpen){
            findViewById(R.id.btn_finger_id_login).setVisibility(View.GONE);
        }
    }

    private void hideBiometricIfUnbound(){
        String biometricPhone = ReservoirHelper.INSTANCE.getBiometricSettingMapByPhone(
                ReservoirHelper.INSTANCE.getUsername()
        ).getBiometricPhone();
        // With no biometric phone saved for this user, both biometric options are hidden, whatever
        // the device supports.
        if(biometricPhone.equals("")){
            findViewById(R.id.btn_face_id_login).setVisibility(View.GONE);
            findViewById(R.id.btn_finger_id_login).setVisibility(View.GONE);
        }
    }

    private void adjustWindow() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int mScreenHeight = displayMetrics.heightPixels;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.x = 0;
        layoutParams.y = mScreenHeight;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(layoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login_more);
        bindClickListeners();
        adjustWindow();
        // Hiding runs after setContentView so the buttons exist. onLoginMoreShown comes after it,
        // so the subclass sees the final visibility.
        hideUnavailableOptions();
        hideBiometricIfUnbound();
        onLoginMoreShown(this);
        setCanceledOnTouchOutside(true);
    }

    public abstract void onLoginMoreShown(Dialog dialog);

    public abstract void onCodeLoginClick();

    public abstract void onPasswordLoginClick();

    public abstract void onFaceLoginClick();

    public abstract void onFingerLoginClick();
}

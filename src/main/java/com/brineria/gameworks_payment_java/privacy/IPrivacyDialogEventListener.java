package com.brineria.gameworks_payment_java.privacy;

/**
 * Implemented by the caller of PrivacyPolicyPopup: told which button the user pressed.
 */
public interface IPrivacyDialogEventListener {
    void onConfirm();

    void onDeny();
}

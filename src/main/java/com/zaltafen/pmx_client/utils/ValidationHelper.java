package com.zaltafen.pmx_client.utils;

import android.text.TextUtils;
import android.widget.EditText;

/**
 * Checks form input and marks an invalid field with an error message.
 */
public class ValidationHelper {

    public static boolean isFilled(EditText editText, String errorMessage) {
        // Only null or zero length fails; whitespace counts as filled.
        if (TextUtils.isEmpty(editText.getText())) {
            editText.setError(errorMessage);
            return false;
        }
        return true;
    }

    /**
     * The error is shown on the confirmation field.
     */
    public static boolean isPasswordMatching(EditText password, EditText confirmation,
            String errorMessage) {
        // Exact comparison, case and spaces included. Two empty fields match, so check isFilled
        // separately.
        if (!password.getText().toString().equals(confirmation.getText().toString())) {
            confirmation.setError(errorMessage);
            return false;
        }
        return true;
    }
}

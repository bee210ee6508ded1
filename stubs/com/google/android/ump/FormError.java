// Stand-in for UMP: a consent error; the stand-in gives one only when a form load fails (there is no form).
package com.google.android.ump;

public class FormError {
    private final String message;

    FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

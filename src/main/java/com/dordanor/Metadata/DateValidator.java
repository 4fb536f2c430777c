/*
 * TextWatcher keeping a numeric field in range: each edit is parsed and passed to setVal if
 * validate accepts it, otherwise the text before the edit is restored; empty text gives setVal(0).
 */
package com.dordanor.Metadata;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class DateValidator implements TextWatcher {

    private String oldVal;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        oldVal = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public abstract boolean validate(int val);

    public abstract void setVal(int val);

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() == 0) {
            setVal(0);
        } else {
            int val = Integer.parseInt(s.toString());
            if (validate(val)) {
                setVal(val);
            } else {
                // Restoring fires this watcher again with the old text, which passes validation.
                s.replace(0, s.length(), oldVal);
            }
        }
    }

}

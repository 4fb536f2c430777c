/*
 * Attaches an anonymous `DateValidator` to an `EditText` as a text watcher, with a month rule of 0
 * to 12. It checks that "1" is accepted, and that appending "3" makes 13, which fails, so the text
 * reverts to "1" and no new value is reported. "12" is accepted, and clearing the field reports 0.
 */
package com.dordanor.Metadata;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric runs with a plain `android.app.Application`, so only a bare context is needed to
 * build the `EditText`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateValidatorTest {

    /**
     * `mValue` starts at -1, a value this test's `setVal` is never given.
     */
    private int mValue = -1;

    @Test
    public void monthFieldUndoesAnEditThatFailsAndReportsZeroWhenCleared() {
        EditText month = new EditText(RuntimeEnvironment.getApplication());
        month.addTextChangedListener(new DateValidator() {
            @Override
            public boolean validate(int val) {
                return val >= 0 && val <= 12;
            }

            @Override
            public void setVal(int val) {
                mValue = val;
            }
        });

        month.setText("1");
        assertEquals(1, mValue);
        month.append("3");
        assertEquals("1", month.getText().toString());
        assertEquals(1, mValue);
        month.append("2");
        assertEquals("12", month.getText().toString());
        assertEquals(12, mValue);
        month.setText("");
        assertEquals(0, mValue);
    }
}

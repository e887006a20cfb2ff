// Stand-in for the account service's sign-in, which is not part of this build: a plain screen
// that says so.
package com.torvodex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is only this TextView. setPadding takes pixels, so the 48 is not scaled by
        // density.
        final TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        text.setText(R.string.login_stand_in);
        setContentView(text);
    }
}

/*
 * Shows the confirmation layout and starts ConfirmationService with an int extra "data" of 1.
 * LoginActivity sends a stored user here when new_jk is 1.
 */
package net.elnorel.jockey.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.elnorel.jockey.R;
import net.elnorel.jockey.services.ConfirmationService;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ConfirmationActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/cocon.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_confirmation);

        Intent intent = new Intent(this, ConfirmationService.class);
        intent.putExtra("data", 1);
        // Runs on every onCreate, so recreating the activity, for example on rotation, starts the
        // service again.
        startService(intent);
    }
}

/*
 * Shows a single message passed in the launching intent as a Place, with its address as the date
 * line and its name as the body.
 */
package net.elnorel.jockey;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import net.elnorel.jockey.model.Place;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ShowNotificationActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Closes the screen. Its View parameter gives it the shape of a click handler.
     */
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/cocon.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_show_notification);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        TextView bodyView = (TextView) findViewById(R.id.tvBody);
        TextView dateView = (TextView) findViewById(R.id.tvDate);

        if (getIntent() != null) {
            // The "message" extra must be present; a missing extra gives null here, and the next
            // line would then throw.
            Place message = getIntent().getParcelableExtra("message");
            dateView.setText(message.getAddress());
            bodyView.setText(message.getName());
        }
    }
}

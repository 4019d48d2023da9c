/*
 * Signs a user in by phone and password, or skips the form when a user id is already stored. A
 * stored user with the new_jk preference set to 1 goes to ConfirmationActivity. Any other stored
 * user gets the messages service scheduled and the main screen opened. In both cases this activity
 * finishes before inflating its layout. The login button copies the trimmed inputs into fields
 * that getParams reads when Volley builds the POST body. A status 1 reply is saved through
 * RegisterActivity.saveUser and then follows the same main-screen path.
 */
package net.elnorel.jockey;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import net.elnorel.jockey.driver.ConfirmationActivity;
import net.elnorel.jockey.services.MessagesService;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private EditText phoneField;
    private EditText passwordField;
    private Button loginButton;
    /**
     * Assigned on each button press before loginUser runs. getParams reads them later, when the
     * request body is built.
     */
    private String phone;
    private String password;
    /**
     * A new dialog is created for each login attempt, and both response callbacks dismiss it.
     */
    private ProgressDialog progressDialog;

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

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A nonzero id from RideUtils counts as a user who is already signed in.
        if (RideUtils.getUserId(this) != 0) {
            // A missing new_jk key reads as 0, which leads to the main screen.
            if (preferences.getInt("new_jk", 0) == 1) {
                startActivity(new Intent(this, ConfirmationActivity.class));
            } else {
                MessagesService.scheduleService(this);
                RideUtils.openMainScreen(this);
            }
            // Finishing and returning before setContentView means the login layout is never
            // inflated and the view fields stay null on this path.
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        phoneField = (EditText) findViewById(R.id.etPhone);
        passwordField = (EditText) findViewById(R.id.etPassword);

        loginButton = (Button) findViewById(R.id.bLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneField.getText().toString().trim();
                password = passwordField.getText().toString().trim();

                // Inputs are trimmed first, so a field of only spaces counts as empty and no
                // request is sent.
                if (phone.isEmpty() || password.isEmpty()) {
                    Toast.makeText(LoginActivity.this, R.string.empty_fields, Toast.LENGTH_SHORT).show();
                    return;
                }

                loginUser();
            }
        });

        TextView registerText = (TextView) findViewById(R.id.tvRegister);
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
    }

    private void loginUser() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        // The dialog is shown before the request is queued, so it covers the whole round trip.
        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, "https://service.example/api/login",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        progressDialog.dismiss();

                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            // Any status other than 1 carries a message string in data, which is
                            // shown as a toast while the form stays open.
                            if (jsonObj.getInt("status") == 1) {
                                // The user is saved before the service is scheduled and the main
                                // screen opens.
                                RegisterActivity.saveUser(LoginActivity.this, jsonObj.getJSONObject("data"));
                                MessagesService.scheduleService(LoginActivity.this);
                                RideUtils.openMainScreen(LoginActivity.this);
                                finish();
                            } else {
                                Toast.makeText(LoginActivity.this, jsonObj.getString("data"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                Toast.makeText(LoginActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone", phone);
                params.put("password", password);
                return params;
            }
        };

        // Timeout is 5000 ms with one retry. A multiplier of 1.0 makes the retry wait 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

        // This sets a JVM-wide system property, so it affects every later HttpURLConnection in the
        // process, not only this request.
        System.setProperty("http.keepAlive", "false");
        RequestManager.getInstance(this).addToRequestQueue(request);
    }
}

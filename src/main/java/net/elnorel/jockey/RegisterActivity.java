/*
 * Collects sign-up details for a rider ("client") or a driver ("jockey") and registers the account
 * with the backend. The register button validates the form, then starts PhotoCompressTask. That
 * task turns the chosen photo into a Base64 JPEG and calls registerUser, which posts the form and,
 * on success, stores the returned user in default SharedPreferences. The photo path comes from a
 * gallery pick or from a camera capture into a temp file. Form values are copied into fields on
 * the click and read later by the request's getParams, so all of these steps share the activity's
 * fields.
 */
package net.elnorel.jockey;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.facebook.accountkit.AccountKitLoginResult;

import de.hdodenhof.circleimageview.CircleImageView;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.elnorel.jockey.client.ClientMainActivity;
import net.elnorel.jockey.registation.NationalIdActivity;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * One screen that gathers the form, the optional photo and the server call, with the outcome saved
 * into default SharedPreferences.
 */
public class RegisterActivity extends AppCompatActivity {
    private static final String TAG = RegisterActivity.class.getSimpleName();
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText phoneField;
    private EditText passwordField;
    private Button registerButton;
    private AppCompatCheckBox termsCheckBox;
    private TextView termsText;
    private Spinner userTypeSpinner;
    /**
     * These values are captured when the register button is clicked. They are read again only
     * later, on Volley's side, when getParams builds the POST body.
     */
    private String fullName;
    private String phone;
    private String password;
    private String userType;
    private String invitedBy;
    private String address;
    private EditText inviteField;
    private CardView jockeyInfoCard;
    private CircleImageView photoView;
    private Spinner addressSpinner;
    private ProgressDialog progressDialog;
    /**
     * Set either from a gallery result or by createImageFile before the camera starts, and read by
     * PhotoCompressTask. It stays null if neither happened.
     */
    private String photoPath;
    /**
     * Written on the background thread by PhotoCompressTask and sent as "photo" only for jockeys.
     * It is null after any compression failure.
     */
    private String photoBase64;

    /**
     * Wrapping the base context lets Calligraphy apply the default font set up in onCreate to
     * every view inflated here.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1556 is the gallery pick, whose content URI is turned into a file path by
        // RideUtils.getFilePath so Compressor can read it later.
        if (requestCode == 1556 && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            photoPath = RideUtils.getFilePath(this, imageUri);
            Glide.with(this).load(photoPath).into(photoView);
            Log.wtf(TAG, "PATH: " + photoPath);

        } else if (requestCode == 4523 && resultCode == RESULT_OK) {
            // Code 4523 is the camera capture; photoPath already points at the temp file created
            // in openCamera, so only the preview needs reloading.
            Glide.with(this).load(photoPath).into(photoView);
            Log.wtf(TAG, "PATH: " + photoPath);
        }

        // On a successful code 99 result the registration flow continues the same way as a button
        // press, via PhotoCompressTask. The message built here is only logged.
        if (requestCode == 99) { // confirm that this response matches your request
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            String toastMessage;
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();

            } else if (loginResult.wasCancelled()) {
                toastMessage = "Login Cancelled";

            } else {
                // When only an authorization code is returned, its first ten characters go into
                // the log line; substring throws if the code is shorter than ten.
                if (loginResult.getAccessToken() != null)
                    toastMessage = "Success:" + loginResult.getAccessToken().getAccountId();
                else
                    toastMessage = String.format(
                            "Success:%s...",
                            loginResult.getAuthorizationCode().substring(0, 10)
                    );

                new PhotoCompressTask().execute();

            }
            Log.d(TAG, toastMessage);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the app-wide default font that the Calligraphy wrapper applies to the views
        // inflated by setContentView.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/cocon.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_register);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        inviteField = (EditText) findViewById(R.id.etInvite);

        firstNameField = (EditText) findViewById(R.id.etFirstName);
        lastNameField = (EditText) findViewById(R.id.etLastName);

        // Prefills the name from a stored value by splitting on single spaces: "first second
        // third" gives "first" and "second"; any further parts are dropped.
        String name = preferences.getString("name", "");
        if (!name.equals("")) {
            String[] nameParts = name.split(" ");
            firstNameField.setText(nameParts[0]);
            if (nameParts.length > 1) lastNameField.setText(nameParts[1]);
        }

        phoneField = (EditText) findViewById(R.id.etPhone);
        phoneField.setText(preferences.getString("phone", ""));

        addressSpinner = (Spinner) findViewById(R.id.spinner);

        passwordField = (EditText) findViewById(R.id.etPassword);

        // Initialize user type list
        userTypeSpinner = (Spinner) findViewById(R.id.user_type);
        // The stored user type is matched against the types string array, and its position there
        // becomes the spinner's initial selection.
        String type = preferences.getString("user_type", "");

        String[] types = getResources().getStringArray(R.array.types);
        int index = Arrays.asList(types).indexOf(type);

        userTypeSpinner.setSelection(index);

        // Position 1 hides the jockey card and position 2 shows it. Position 0 and any other
        // position leave its visibility unchanged.
        userTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 1:
                        jockeyInfoCard.setVisibility(View.GONE);
                        break;

                    case 2:
                        jockeyInfoCard.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The card holds the photo view; the listener above only touches it after setup finishes,
        // by which time this field is assigned.
        jockeyInfoCard = (CardView) findViewById(R.id.cvJockeyInfo);
        photoView = (CircleImageView) jockeyInfoCard.findViewById(R.id.ivPhoto);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers two image sources: the positive button opens the gallery (request 1556)
                // and the negative button opens the camera (request 4523).
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RegisterActivity.this);
                dialogBuilder.setIcon(R.drawable.ic_camera_alt_black_24dp);
                dialogBuilder.setTitle(R.string.image_source);
                dialogBuilder.setCancelable(true);
                dialogBuilder.setPositiveButton(getString(R.string.gallery), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 1556);
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setNegativeButton(getString(R.string.camera), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openCamera();
                        dialog.dismiss();
                    }
                });

                dialogBuilder.show();
            }
        });

        registerButton = (Button) findViewById(R.id.bRegister);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every value is trimmed. fullName always contains the joining space, so it is
                // never empty even when both name fields are blank.
                invitedBy = inviteField.getText().toString().trim();
                fullName = firstNameField.getText().toString().trim() + " " + lastNameField.getText().toString().trim();
                phone = phoneField.getText().toString().trim();
                address = addressSpinner.getSelectedItem().toString().trim();
                password = passwordField.getText().toString().trim();

                String type = userTypeSpinner.getSelectedItem().toString().trim();
                userType = RideUtils.getUserTypeName(RegisterActivity.this, type);

                // The checks run in order and stop at the first failure: empty fields, phone
                // format, user type, then terms.
                boolean isEmpty = fullName.isEmpty() || phone.isEmpty() || password.isEmpty();
                if (isEmpty) {
                    Toast.makeText(RegisterActivity.this, R.string.empty_fields, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A phone must be exactly ten characters and begin with "09" or "01". For example
                // "0912345678" passes, but "912345678" (nine characters) and "0812345678" fail.
                if (phone.length() != 10 || !(phone.startsWith("09") || phone.startsWith("01"))) {
                    Toast.makeText(RegisterActivity.this, "Incorrect phone number", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Position 0 of the type spinner counts as no choice, so a real type must be
                // picked.
                if (userTypeSpinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(RegisterActivity.this, R.string.user_type_required, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!termsCheckBox.isChecked()) {
                    Toast.makeText(RegisterActivity.this, R.string.terms_required, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Registration is not sent from here directly; the compression task runs first and
                // calls registerUser from onPostExecute.
                new PhotoCompressTask().execute();
            }
        });

        termsCheckBox = (AppCompatCheckBox) findViewById(R.id.cbTerms);
        termsText = (TextView) findViewById(R.id.tvTerms);
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisterActivity.this, TermsActivity.class));
            }
        });
        findViewById(R.id.bLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Package-level and static so other screens can store a user object without an activity
     * instance. Each getString or getInt throws JSONException when its key is absent.
     */
    static void saveUser(Context context, JSONObject user) throws JSONException {
        String email = user.getString("email");
        // Android's JSONObject.getString returns a JSON null as the text "null", so these three
        // optional fields are stored as empty strings instead.
        if (email.equals("null")) email = "";

        String image = user.getString("image");
        if (image.equals("null")) image = "";

        String emergency = user.getString("emergency_number");
        if (emergency.equals("null")) emergency = "";

        // apply() commits the edit asynchronously, so the values are visible to later reads in
        // this process right away but are written to disk later.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("user_id", user.getLong("id"))
                .putInt("points", user.getInt("points"))
                .putString("name", user.getString("name"))
                .putString("address", user.getString("address"))
                .putInt("rank", user.getInt("rank"))
                .putString("phone", user.getString("phone"))
                .putInt("points", user.getInt("points"))
                .putString("image", image)
                .putString("email", email)
                .putString("user_type", user.getString("user_type"))
                .putString("emergency_number", emergency)
                .apply();
    }

    /**
     * Shows a blocking progress dialog, posts the form, then routes by the server's "status": 1
     * saves the user and opens the next screen, 0 shows the server's message, and any other value
     * only closes the dialog.
     */
    private void registerUser() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, "https://backend.example/api/register",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        progressDialog.dismiss();

                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            // Clients go straight to the main screen. Every other type gets the
                            // "new_jk" flag set to 1 and continues to national ID entry.
                            if (jsonObj.getInt("status") == 1) {
                                JSONObject user = jsonObj.getJSONObject("data");
                                saveUser(RegisterActivity.this, user);
                                if (userType.equals("client")) {
                                    startActivity(new Intent(RegisterActivity.this, ClientMainActivity.class));

                                } else {
                                    PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this)
                                            .edit()
                                            .putInt("new_jk", 1)
                                            .apply();

                                    startActivity(new Intent(RegisterActivity.this, NationalIdActivity.class));
                                }

                            } else if (jsonObj.getInt("status") == 0) {
                                // On status 0, "data" holds a message string rather than a user
                                // object, and it is shown as is.
                                Snackbar.make(registerButton, jsonObj.getString("data"), Snackbar.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // A body that is not valid JSON, or lacks "status", is reported with
                            // the same message as a network failure.
                            e.printStackTrace();
                            Snackbar.make(registerButton, R.string.connection_error, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this after its retries are used up; the dialog must be closed here
                // or it would stay on screen.
                progressDialog.dismiss();
                error.printStackTrace();
                Snackbar.make(registerButton, R.string.connection_error, Snackbar.LENGTH_SHORT).show();
            }

        }) {
            // Volley calls this when it encodes the POST body. invited_by is sent only when it is
            // not empty, and jockeys add the Base64 photo and a user id read from RideUtils.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                if (!invitedBy.isEmpty()) params.put("invited_by", invitedBy);
                params.put("name", fullName);
                params.put("phone", phone);
                params.put("address", address);
                params.put("password", password);
                params.put("user_type", userType);

                if (userType.equals("jockey")) {
                    params.put("photo", photoBase64);
                    params.put("user_id", RideUtils.getUserId(RegisterActivity.this) + "");
                }

                return params;
            }
        };

        // Each attempt waits 5000 ms, and one retry is allowed. The 1.0 multiplier doubles the
        // timeout for the retry to 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

        System.setProperty("http.keepAlive", "false");
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Does nothing when no app can handle ACTION_IMAGE_CAPTURE or when the temp file cannot be
     * created, so no result with code 4523 ever arrives in those cases.
     */
    private void openCamera() {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                Log.d(TAG, photoPath);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoURI = FileProvider.getUriForFile(this, "net.elnorel.jockey.provider", photoFile);

                } else {
                    photoURI = Uri.fromFile(photoFile);
                }
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(pictureIntent, 4523);
            }
        }
    }

    /**
     * Creates an empty JPEG in the app's external Pictures directory and records its path in
     * photoPath as a side effect, which the camera result handler relies on.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts random digits between prefix and suffix, giving a name like
        // "IMG_yyyyMMdd_HHmmss_<digits>.jpg", so two captures in the same second do not collide.
        File image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path of the new file
        photoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Runs the photo compression off the UI thread and then decides on the UI thread whether
     * registration may go ahead.
     */
    private class PhotoCompressTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog loadingDialog;

        /**
         * Scales the image to fit within 480x480 at JPEG quality 70, then decodes and encodes it
         * as Base64. With no photo chosen, photoPath is null, new File(null) throws, and the catch
         * leaves photoBase64 null.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d(TAG, "FILE 1: " + new File(photoPath).length());
                File imageFile = new Compressor(RegisterActivity.this)
                        .setMaxWidth(480)
                        .setMaxHeight(480)
                        .setQuality(70)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .compressToFile(new File(photoPath));

                Log.d(TAG, "FILE 2: " + imageFile.length());

                photoBase64 = RideUtils.bitmapToBase64(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));


            } catch (Exception e) {
                // Any failure, including decoding or encoding, ends with a null photo rather than
                // a crash; onPostExecute then decides whether that matters.
                photoBase64 = null;
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog is up for the whole
         * compression.
         */
        @Override
        protected void onPreExecute() {
            loadingDialog = new ProgressDialog(RegisterActivity.this);
            loadingDialog.setMessage("Loading Image ...");
            loadingDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only a jockey without a usable photo is stopped; clients proceed even though
            // photoBase64 is null.
            loadingDialog.dismiss();
            if ("jockey".equals(userType) && photoBase64 == null) {
                Toast.makeText(RegisterActivity.this, R.string.empty_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            registerUser();
        }
    }
}

/*
 * Shows and edits the signed-in user's profile, which is cached in the default SharedPreferences
 * under keys such as name, phone, image, rank and points. On start the form is filled from that
 * cache, and a GET request refreshes the points count. A new photo can come from the gallery or
 * the camera; either way its file path ends up in photoPath. Pressing update runs PhotoUploadTask,
 * which shrinks and Base64-encodes that file off the main thread and then calls updateProfile,
 * whose POST reply rewrites the cached profile.
 */
package net.elnorel.jockey;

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
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileActivity extends AppCompatActivity {
    private static final String TAG = ProfileActivity.class.getSimpleName();

    private Toolbar toolbar;
    private CircleImageView photoView;
    private EditText phoneInput, nameInput, emailInput, emergencyInput, passwordInput;
    private Spinner citySpinner;
    private ImageView rankView;
    private TextView pointsView;
    /**
     * Absolute path of the chosen image. It is set by onActivityResult for a gallery pick, or by
     * createImageFile before the camera starts, and stays null until one of these runs.
     */
    private String photoPath;
    private Button updateButton;

    private String userName, userPhone, userEmail, emergencyNumber, password;
    /**
     * Base64 text of the compressed photo, written by PhotoUploadTask on a background thread and
     * sent as the photo parameter; null when encoding failed.
     */
    private String photoData;
    private String userType;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the fontPath attribute when views are
        // inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default font is configured before setContentView so the inflated layout picks it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/cocon.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_profile);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        photoView = (CircleImageView) findViewById(R.id.ivPhoto);
        // Tapping the photo opens a dialog whose positive button picks from the gallery and whose
        // negative button starts the camera.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder sourceDialog = new AlertDialog.Builder(ProfileActivity.this);
                sourceDialog.setIcon(R.drawable.ic_camera_alt_black_24dp);
                sourceDialog.setTitle(R.string.image_source);
                sourceDialog.setCancelable(true);
                sourceDialog.setPositiveButton(getString(R.string.gallery), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_PICK on the external images URI returns a content URI in the
                        // result data, which onActivityResult turns into a file path.
                        Intent imageSelectIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(imageSelectIntent, 1456);
                        dialog.dismiss();
                    }
                });
                sourceDialog.setNegativeButton(getString(R.string.camera), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchCamera();
                        dialog.dismiss();
                    }
                });
                sourceDialog.show();
            }
        });

        phoneInput = (EditText) findViewById(R.id.etPhone);
        nameInput = (EditText) findViewById(R.id.etName);
        emailInput = (EditText) findViewById(R.id.etEmail);
        emergencyInput = (EditText) findViewById(R.id.etEmergency);
        citySpinner = (Spinner) findViewById(R.id.spinner);
        rankView = (ImageView) findViewById(R.id.tvRank);
        pointsView = (TextView) findViewById(R.id.tvPoints);
        passwordInput = (EditText) findViewById(R.id.etPassword);
        updateButton = (Button) findViewById(R.id.bUpdate);

        // loadProfile fills the form from the cache at once; fetchPoints later overwrites the
        // points text when its reply arrives.
        loadProfile();
        fetchPoints();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1456: picked from gallery, 1323: taken with the camera
        if (requestCode == 1456 && resultCode == RESULT_OK && data != null) {
            // The content URI is converted to a path because the compressor in PhotoUploadTask
            // reads a File.
            photoPath = RideUtils.getFilePath(this, data.getData());
            Glide.with(this).load(photoPath).into(photoView);
            Log.wtf(TAG, "PATH: " + photoPath);
        }
        else if (requestCode == 1323 && resultCode == RESULT_OK) {
            Glide.with(this).load(photoPath).into(photoView);
            Log.wtf(TAG, "PATH: " + photoPath);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Snapshots the form into fields, which getParams reads later when the request body is built.
     */
    public void onClick(View v) {
        userName = nameInput.getText().toString();
        userPhone = phoneInput.getText().toString();
        userEmail = emailInput.getText().toString();
        emergencyNumber = emergencyInput.getText().toString();
        // Only the password is trimmed, so a field of spaces counts as empty and is then left out
        // of the request.
        password = passwordInput.getText().toString().trim();

        if(userName.isEmpty() || userPhone.isEmpty()) {
            Toast.makeText(this, "Phone and Name can not be empty", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button blocks a second submission while the photo task and the request are
        // running.
        updateButton.setEnabled(false);
        updateButton.setText(R.string.please_wait);

        // Runs even when no new photo was chosen. With photoPath null, new File(null) throws
        // inside the task's catch, photoData becomes null, and onPhotoProcessed still goes on to
        // updateProfile.
        new PhotoUploadTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returning true marks every menu item as handled, not only the home arrow.
        return true;
    }

    private void loadProfile() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The cached value is a file name appended to the uploads URL. Without one, default.jpg is
        // requested, and the app logo shows until the image loads.
        String imageURL = pref.getString("image", "default.jpg");
        Glide.with(this).load("http://rides.example/public/uploads/" + imageURL).placeholder(R.drawable.app_logo).into(photoView);

        userType = pref.getString("user_type", "");

        // Only the client type hides the rank badge. Any other value, including the empty default,
        // shows the icon for the cached rank, or for rank 1 when none is stored.
        if(userType.equals("client")) {
            rankView.setVisibility(View.GONE);
        } else {
            rankView.setVisibility(View.VISIBLE);
            rankView.setImageBitmap(BitmapFactory.decodeResource(getResources(), RideUtils.getRankIcon(pref.getInt("rank", 1))));
        }

        phoneInput.setText(pref.getString("phone", ""));
        nameInput.setText(pref.getString("name", ""));
        emailInput.setText(pref.getString("email", ""));
        emergencyInput.setText(pref.getString("emergency_number", ""));

        String city = pref.getString("address", "");
        List<String> list = Arrays.asList(getResources().getStringArray(R.array.cities));
        // The spinner is selected by position, so the cached address must equal an entry of the
        // cities array exactly.
        int id = list.indexOf(city);

        citySpinner.setSelection(id);

        // Concatenating an empty string turns the int into text; passing the int alone would be
        // taken as a string resource id.
        pointsView.setText(pref.getInt("points", 0) + "");
    }

    private void fetchPoints() {
        final long userId = RideUtils.getUserId(this);
        final String url = "http://rides.example/api/users/points?user_id=" + userId;

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, response);

                try {
                    JSONObject apiStatus = new JSONObject(response);
                    // A status of 1 means data holds the point count; any other status means data
                    // holds a message, which is shown as a toast.
                    if (apiStatus.getInt("status") == 1) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this).edit();
                        // The count is cached so the next loadProfile shows it before the network
                        // replies.
                        editor.putInt("points", apiStatus.getInt("data"));
                        editor.apply();

                        pointsView.setText(apiStatus.getInt("data") + "");

                    } else {
                        Toast.makeText(ProfileActivity.this, apiStatus.getString("data"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(ProfileActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        });

        // Five-second timeout with one retry. With a backoff multiplier of 1.0, Volley adds the
        // current timeout to itself, so the retry waits up to 10 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0F));
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    private void updateProfile() {
        final String updateProfileUrl = "https://rides.example/api/users/profile";

        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        updateProfileUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(TAG, response);
                                try {
                                    JSONObject apiStatus = new JSONObject(response);

                                    if (apiStatus.getInt("status") == 1) {

                                        Toast.makeText(ProfileActivity.this, "Profile updated", Toast.LENGTH_SHORT).show();
                                        // The server returns the saved profile, and it replaces
                                        // the cached one so the next loadProfile shows the stored
                                        // values.
                                        JSONObject data = apiStatus.getJSONObject("data");

                                        // getString yields the text null for a JSON null, so that
                                        // text is mapped to an empty string before caching; for
                                        // example, an image of null is stored as "".
                                        String null_check = data.getString("email");
                                        String email = (null_check.equals("null") ? "" : null_check);

                                        null_check = data.getString("image");
                                        String photo = (null_check.equals("null") ? "" : null_check);

                                        null_check = data.getString("emergency_number");
                                        String emergency = (null_check.equals("null") ? "" : null_check);

                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this).edit();

                                        editor.putString("name", data.getString("name"))
                                                .putString("phone", data.getString("phone"))
                                                .putString("address", data.getString("address"))
                                                .putString("image", photo)
                                                .putString("emergency_number", emergency)
                                                .putString("email", email)
                                                .apply();

                                        // The success branch, the failure branch, the JSON catch
                                        // and the error listener each put the button back into its
                                        // enabled update state.
                                        updateButton.setEnabled(true);
                                        updateButton.setText(R.string.update);

                                    } else {
                                        updateButton.setEnabled(true);
                                        updateButton.setText(R.string.update);
                                        Toast.makeText(
                                                ProfileActivity.this,
                                                apiStatus.getString("data"),
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } catch (JSONException e) {
                                    updateButton.setEnabled(true);
                                    updateButton.setText(R.string.update);
                                    e.printStackTrace();
                                    Toast.makeText(ProfileActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                updateButton.setEnabled(true);
                                updateButton.setText(R.string.update);

                                error.printStackTrace();
                                Toast.makeText(ProfileActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                            }
                        }) {

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("name", userName);
                        params.put("phone", userPhone);
                        // The address is the spinner's selected text, the same string that
                        // loadProfile looks up in the cities array.
                        params.put("address", citySpinner.getSelectedItem().toString());

                        if (userEmail != null)
                            params.put("email", userEmail);

                        if (photoData != null)
                            params.put("photo", photoData);

                        if (emergencyNumber != null)
                            params.put("emergency_number", emergencyNumber);

                        // A blank password field leaves the password out of the request.
                        if (password != null && !password.isEmpty())
                            params.put("password", password);

                        params.put("user_id", RideUtils.getUserId(ProfileActivity.this) + "");

                        return params;
                    }
                };

        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0F));
        // Setting the http.keepAlive system property affects the whole process, not just this
        // request.
        System.setProperty("http.keepAlive", "false");
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // resolveActivity returns null when no app can handle the capture intent, and then nothing
        // happens.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // createImageFile also stores the file's path in photoPath, which onActivityResult
                // relies on after the camera returns.
                photoFile = createImageFile();
                Log.d(TAG, photoPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (photoFile != null) {
                // From Android 7.0, a file URI passed to another app raises
                // FileUriExposedException, so a FileProvider content URI is used there instead.
                // Its authority must match a provider declared for the app.
                Uri photoURI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(this, "net.elnorel.jockey.provider", photoFile)
                        : Uri.fromFile(photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1323);
            }
        }
    }

    private File createImageFile() throws IOException {
        // The stamp has the form yyyyMMdd_HHmmss. createTempFile then inserts a unique number
        // between prefix and suffix, giving names like IMG_<stamp>_<number>.jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        // The app-specific pictures directory needs no storage permission from Android 4.4 on.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        photoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Moves photo compression and Base64 encoding off the main thread; the result passes through
     * the photoData field rather than the Void return value.
     */
    private class PhotoUploadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            return compressAndEncodePhoto(params);
        }

        @Override
        protected void onPostExecute(Void result) {

            onPhotoProcessed(result);
        }

        /**
         * Any exception leaves photoData null, including the one from new File(null) when no photo
         * was chosen. The returned Void is always null.
         */
        protected Void compressAndEncodePhoto(Void... params) {
            try {
                Log.d(TAG, "FILE 1: " + new File(photoPath).length());
                // The photo is limited to a maximum width and height of 480 pixels and re-encoded
                // as JPEG at quality 70 to shrink the upload.
                File compressedImageFile = new id.zelory.compressor.Compressor(ProfileActivity.this)
                        .setMaxWidth(480)
                        .setMaxHeight(480)
                        .setQuality(70)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .compressToFile(new File(photoPath));

                Log.d(TAG, "FILE 2: " + compressedImageFile.length());
                // The compressed file is decoded back into a Bitmap so RideUtils.bitmapToBase64
                // can turn it into text for the form parameter.
                photoData = RideUtils.bitmapToBase64(BitmapFactory.decodeFile(compressedImageFile.getAbsolutePath()));

            } catch (Exception ex) {
                photoData = null;
                ex.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread after encoding. A chosen photo that could not be encoded stops
         * the update and clears photoPath, so the next press sends no photo; having no photo at
         * all lets the update continue.
         */
        protected void onPhotoProcessed(Void result) {
            if (photoPath != null && photoData == null) {
                updateButton.setEnabled(true);
                updateButton.setText(R.string.update);
                Toast.makeText(ProfileActivity.this, "Photo can not be read", Toast.LENGTH_SHORT).show();
                photoPath = null;
                return;
            }
            updateProfile();
        }
    }
}

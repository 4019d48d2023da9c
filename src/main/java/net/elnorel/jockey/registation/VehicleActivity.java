/*
 * Collects a vehicle identifier and a photo of the vehicle, then registers both with the backend.
 * Tapping the image view offers the gallery or the camera, and the chosen picture's path ends up
 * in imagePath, either from the gallery result or from the temp file made before the camera
 * starts. The next button checks both inputs, then CompressImageTask shrinks and Base64-encodes
 * the photo off the main thread into vehicleImageData. Only when that succeeds does
 * registerVehicle post the form and move on to CertActivity, so the fields must be filled in that
 * order.
 */
package net.elnorel.jockey.registation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.elnorel.jockey.R;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class VehicleActivity extends AppCompatActivity {

    private static final String TAG = VehicleActivity.class.getSimpleName();

    private EditText vehicleIdInput;
    private ImageView vehicleImageView;

    /**
     * Captured from the input when the next button is pressed and sent as vehicle_id.
     */
    private String vehicleId;
    /**
     * Base64 text of the compressed photo, written by CompressImageTask; null marks a failed
     * compression and stops registration.
     */
    private String vehicleImageData;
    /**
     * Absolute path of the current photo, set by createImageFile for camera shots or from the
     * gallery result; onClick treats null as a missing picture.
     */
    private String imagePath;

    /**
     * Posts the vehicle id, encoded image and stored user id as form fields. The progress dialog
     * is dismissed on both the success and error paths, so it cannot stay on screen.
     */
    private void registerVehicle() {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();

        StringRequest registerRequest = new StringRequest(Request.Method.POST, "https://backend.example/api/register/vehicle",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d(TAG, response);
                        progressDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Status 1 opens CertActivity and status 0 shows a toast. Any other
                            // status value, or a body that is not JSON with an integer status,
                            // leaves the user on this screen with the dialog already closed.
                            if (jsonObject.getInt("status") == 1) {
                                // Vehicle has been successfully registered
                                Intent intent = new Intent(VehicleActivity.this, CertActivity.class);
                                startActivity(intent);
                            } else if (jsonObject.getInt("status") == 0) {
                                // Error occurred
                                Toast.makeText(VehicleActivity.this, "Profile Error", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(VehicleActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            // Volley calls this while building the request body, so the fields are read at send
            // time, after CompressImageTask has filled vehicleImageData; the user id becomes text
            // by concatenation with an empty string.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("vehicle_id", vehicleId);
                params.put("vehicle_id_image", vehicleImageData);
                params.put("user_id", RideUtils.getUserId(VehicleActivity.this) + "");

                return params;

            }

        };

        // The call returns at once; the listeners above run when the response or error arrives.
        RequestManager.getInstance(this).addToRequestQueue(registerRequest);

    }

    /**
     * Lets onActivityResult tell a camera result from a gallery result, which uses
     * RC_PHOTO_PICKER.
     */
    static final int REQUEST_TAKE_PHOTO = 1323;

    /**
     * Starts the camera only when some app can handle ACTION_IMAGE_CAPTURE, and directs the photo
     * into a fresh file so that onActivityResult can load it from imagePath.
     */
    private void dispatchTakePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                Log.d(TAG, imagePath);
            } catch (IOException ex) {
                // Error creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                Uri photoURI;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoURI = FileProvider.getUriForFile(VehicleActivity.this,
                            "net.elnorel.jockey.provider", photoFile);
                } else {
                    photoURI = Uri.fromFile(photoFile);
                }

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            }

            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        }

    }

    private static final int RC_PHOTO_PICKER = 1456;

    /**
     * createTempFile puts a unique number between prefix and suffix, so two shots in the same
     * second still get separate names of the form IMG_<date>_<time>_<digits>.jpg in the app's
     * Pictures folder. The path is kept in imagePath because the camera result carries no path
     * back.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        imagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Wrapping the base context lets Calligraphy apply the default font set in onCreate to the
     * views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery result carries a content URI that RideUtils.getFilePath turns into a file
        // path; a cancelled pick or missing data leaves the earlier imagePath as it was.
        if (requestCode == RC_PHOTO_PICKER && resultCode == RESULT_OK && data != null) {

            imagePath = RideUtils.getFilePath(this, data.getData());

            Glide.with(this)
                    .load(imagePath)
                    .into(vehicleImageView);

            Log.wtf(TAG, "PATH: " + imagePath);

        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {

            // The camera result is read from the imagePath set before launch, not from data,
            // because the photo was written to the EXTRA_OUTPUT file.
            Glide.with(this)
                    .load(imagePath)
                    .into(vehicleImageView);
            Log.wtf(TAG, "PATH: " + imagePath);

        }
    }

    /**
     * Only the bNext view is handled. Compression starts only when the vehicle id is non-empty and
     * a picture has been chosen; otherwise the empty-fields toast is shown.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.bNext) {
            vehicleId = vehicleIdInput.getText().toString();
            if (!vehicleId.isEmpty() && imagePath != null) {
                new CompressImageTask().execute();
            } else {
                Toast.makeText(VehicleActivity.this, R.string.empty_fields, Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the process-wide default font before setContentView so the layout is inflated with
        // it.
        CalligraphyConfig.initDefault(new uk.co.chrisjenx.calligraphy.CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/cocon.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_vehicle);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        vehicleIdInput = (EditText) findViewById(R.id.etVehicleId);
        vehicleImageView = (ImageView) findViewById(R.id.ivVehicleImage);

        // Tapping the image asks for the source: the positive button opens the gallery picker and
        // the negative one opens the camera.
        vehicleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(VehicleActivity.this);
                builder.setIcon(R.drawable.ic_camera_alt_black_24dp);
                builder.setTitle(R.string.image_source);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.gallery), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, RC_PHOTO_PICKER);
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(getString(R.string.camera), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchTakePicture();
                        dialog.dismiss();
                    }
                });

                builder.show();

            }
        });

    }


    /**
     * Runs compression on a worker thread, then hands back to the main thread. Nothing passes
     * through the AsyncTask result; the output travels in vehicleImageData.
     */
    private class CompressImageTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(VehicleActivity.this);
            progressDialog.setMessage("Loading Images");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            return compressImage(voids);

        }

        @Override
        protected void onPostExecute(Void imageBytes) {
            onImageProcessed(imageBytes);
        }

        protected Void compressImage(Void... voids) {

            try {

                Log.d(TAG, "FILE 1: " + new File(imagePath).length() + "");

                // Scales the picture to fit within 480 by 480 pixels and re-encodes it as JPEG at
                // quality 70 to keep the upload small; the result is a new file, separate from the
                // one at imagePath.
                File compressedImage = new id.zelory.compressor.Compressor(VehicleActivity.this)
                        .setMaxWidth(480)
                        .setMaxHeight(480)
                        .setQuality(70)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .compressToFile(new File(imagePath));

                Log.d(TAG, "FILE 2: " + compressedImage.length() + "");

                // The compressed file is decoded back into a bitmap and Base64-encoded for the
                // form field.
                vehicleImageData = RideUtils.bitmapToBase64(BitmapFactory.decodeFile(compressedImage.getAbsolutePath()));

            } catch (Exception ex) {
                // Any failure, such as a missing or undecodable file, clears the data so that
                // onImageProcessed stops before registering.
                vehicleImageData = null;
                ex.printStackTrace();
            }

            return null;

        }

        /**
         * Runs on the main thread after compression, and registration starts only when encoded
         * data exists.
         */
        protected void onImageProcessed(Void imageBytes) {
            progressDialog.dismiss();
            if (vehicleImageData == null) {
                Toast.makeText(VehicleActivity.this, R.string.empty_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            registerVehicle();
        }

    }

}

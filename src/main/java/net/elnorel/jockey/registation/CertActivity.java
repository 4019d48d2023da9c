/*
 * Collects a vehicle certificate photo and, depending on the ownership choice, the owner's name
 * and phone, then uploads them in one form POST. The photo comes either from the gallery or from a
 * camera app writing to a file created here, and both paths leave its location in imagePath, which
 * onActivityResult previews. The submit handler checks the spinner and fields, then starts
 * CompressImageTask. That task shrinks and Base64-encodes the photo off the main thread into
 * vehicleCertImage. When it finishes on the main thread it calls uploadCert, whose request
 * parameters read the shared fields, and a reply status of 1 moves on to ConfirmationActivity.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import net.elnorel.jockey.driver.ConfirmationActivity;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CertActivity extends AppCompatActivity
{
    private static final String TAG = CertActivity.class.getSimpleName();

    private EditText ownerName, ownerPhone;
    private ImageView certImage;
    private Spinner ownership;
    /**
     * The owner fields sit inside ownerLayout, which is visible only while the spinner is on
     * position 2.
     */
    private LinearLayout ownerLayout;

    /**
     * imagePath is the local file of the chosen photo, set by createImageFile before the camera
     * opens or by onActivityResult after a gallery pick; vehicleCertImage is its compressed Base64
     * form, filled by CompressImageTask and null if compression failed.
     */
    private String imagePath, vehicleCertImage;
    /**
     * Snapshot of the owner inputs taken at submit time; reset to empty strings there so they are
     * never null when sent, and they stay empty unless ownership is position 2.
     */
    private String ownerNameValue, ownerPhoneValue;

    /**
     * Posts the certificate form and shows a blocking progress dialog until either listener
     * dismisses it. It is called from CompressImageTask.onImagesReady once vehicleCertImage is
     * non-null.
     */
    private void uploadCert()
    {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, "https://rides.example/api/register/cert",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        progressDialog.dismiss();

                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);
                            // A status of 1 advances to the confirmation screen and 0 shows an
                            // error toast; any other status value leaves the user here with no
                            // message.
                            if(jsonObject.getInt("status") == 1)
                            {
                                Intent intent = new Intent(CertActivity.this, ConfirmationActivity.class);
                                startActivity(intent);

                            }else if(jsonObject.getInt("status") == 0)
                            {
                                Toast.makeText(CertActivity.this, "Profile Error", Toast.LENGTH_SHORT).show();
                            }

                        }catch (JSONException e)
                        {
                            // A reply that is not valid JSON or has no integer status is reported
                            // as a connection error.
                            e.printStackTrace();
                            Toast.makeText(CertActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures land here; the dialog is dismissed first so the screen
                // stays usable.
                progressDialog.dismiss();
                Toast.makeText(CertActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley calls getParams when it builds the form body, so it sends the values that
                // onClick and CompressImageTask set before the request was queued.
                Map<String, String> params = new HashMap<>();
                params.put("owner_name", ownerNameValue);
                params.put("owner_phone", ownerPhoneValue);
                params.put("vehicle_cert", vehicleCertImage);
                // Concatenating with an empty string turns the user id into the String the
                // parameter map needs.
                params.put("user_id", "" + RideUtils.getUserId(CertActivity.this));
                return params;
            }
        };

        // The shared queue sends the request asynchronously, and Volley delivers the listeners
        // above on the main thread.
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Opens a camera app that writes the full-size photo into a file prepared here, instead of
     * returning a thumbnail in the result intent.
     */
    private void launchCamera()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // If no app can handle the capture intent, nothing happens and no file is created.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            File imageFile = null;
            try
            {
                // createImageFile also sets imagePath, which onActivityResult later reads for
                // request 1323.
                imageFile = createImageFile();
                Log.d(TAG, imagePath);
            }catch (IOException e)
            {
                e.printStackTrace();
            }

            // If the file could not be created, the camera is not launched.
            if (imageFile != null)
            {
                Uri imageUri ;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    imageUri = FileProvider.getUriForFile(this,
                            "net.elnorel.jockey.provider", imageFile);
                } else
                    {
                    imageUri = Uri.fromFile(imageFile);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(takePictureIntent, 1323);
            }
        }
    }

    /**
     * Creates an empty JPEG file with a unique name in the app's external pictures directory and
     * records its absolute path in imagePath. The name is IMG_, then a yyyyMMdd_HHmmss timestamp
     * and an underscore, after which createTempFile adds random digits before .jpg, so two shots
     * in the same second still get different files.
     */
    private File createImageFile() throws IOException
    {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File imageFile = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        imagePath = imageFile.getAbsolutePath();

        return imageFile;
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets the Calligraphy font setup from onCreate apply to
        // inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 1456: picked from the gallery, 1323: taken with the camera
        if(requestCode == 1456 && resultCode == RESULT_OK && data!=null)
        {
            // The gallery returns a content URI, and RideUtils.getFilePath turns it into the path
            // that Glide and the compressor later open.
            imagePath = RideUtils.getFilePath(this, data.getData());
            Glide.with(this).load(imagePath).into(certImage);
            Log.wtf(TAG, "PATH: " + imagePath);

        }else if (requestCode == 1323 && resultCode == RESULT_OK)
        {
            // The camera result carries no path, so the file prepared by createImageFile is loaded
            // from imagePath.
            Glide.with(this).load(imagePath).into(certImage);
            Log.wtf(TAG, "PATH: " + imagePath);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The default font is set before setContentView so the views inflated below pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/cocon.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_cert);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        certImage = findViewById(R.id.ivRegCert);
        certImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Tapping the image asks for its source: the positive button opens the gallery
                // picker and the negative button opens the camera, each matching a branch in
                // onActivityResult.
                AlertDialog.Builder builder = new AlertDialog.Builder(CertActivity.this);
                builder.setIcon(R.drawable.ic_camera_alt_black_24dp);
                builder.setTitle(R.string.image_source);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.gallery), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.
                                        EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 1456);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(getString(R.string.camera), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        launchCamera();
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
            }
        });

        ownerLayout = findViewById(R.id.ownerLayout);
        ownerName = findViewById(R.id.etOwnerName);
        ownerPhone = findViewById(R.id.etOwnerPhone);
        ownership = findViewById(R.id.spOwnership);

        ownership.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Only the third option asks for the owner's details
                switch (i)
                {
                    case 2 :
                        ownerLayout.setVisibility(View.VISIBLE);
                        break;

                    default:
                        // Hiding the layout does not clear its text; onClick ignores those fields
                        // unless position 2 is selected.
                        ownerLayout.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * It is public and takes a View so it can serve as a click handler, and it acts only on the
     * bSubmit button.
     */
    public void onClick(View view)
    {
        if(view.getId() == R.id.bSubmit)
        {
            ownerNameValue = "";
            ownerPhoneValue = "";

            // Position 0 blocks submission, position 2 needs both owner fields, and any other
            // position submits with empty owner values; for example, position 1 with a photo
            // chosen goes straight to compression.
            if(ownership.getSelectedItemPosition() == 2)
            {
                ownerNameValue = ownerName.getText().toString();
                ownerPhoneValue = ownerPhone.getText().toString();

            }else if (ownership.getSelectedItemPosition() == 0)
            {
                Toast.makeText(this, "Ownership field not specified", Toast.LENGTH_SHORT).show();
                return;
            }

            // A photo is required for every ownership choice; imagePath stays null until a gallery
            // pick or a camera file exists.
            if(imagePath == null
                    || (ownership.getSelectedItemPosition() == 2
                    && (ownerNameValue.isEmpty() || ownerPhoneValue.isEmpty())))
            {
                Toast.makeText(this, R.string.empty_fields, Toast.LENGTH_SHORT).show();
                return;
            }

            // Compression and encoding run off the main thread, and the upload follows from
            // onPostExecute.
            new CompressImageTask().execute();
        }
    }

    /**
     * Runs compressImage on a worker thread, between a progress dialog shown in onPreExecute and
     * dismissed in onImagesReady, both on the main thread. The result travels through the outer
     * vehicleCertImage field, not through the Void return value.
     */
    private class CompressImageTask extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(CertActivity.this);
            progressDialog.setMessage("Loading Images");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            return compressImage(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            onImagesReady(aVoid);
        }

        protected Void compressImage(Void... voids)
        {
            try
            {
                File oldCertFile = new File(imagePath);
                Log.d(TAG, "FILE 1: " + oldCertFile.length());

                // Scales the photo to fit within 480 by 480 pixels as a JPEG at quality 70, and
                // returns the result as a separate file.
                File compressedVehicleCert = new id.zelory.compressor.Compressor(CertActivity.this)
                        .setMaxWidth(480).setMaxHeight(480).setQuality(70)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG).compressToFile(new File(imagePath));

                Log.d(TAG, "FILE 2: " + compressedVehicleCert.length());

                // The compressed file is decoded back into a bitmap and Base64-encoded so it can
                // travel as a plain form parameter.
                vehicleCertImage = RideUtils.bitmapToBase64(
                        BitmapFactory.decodeFile(compressedVehicleCert.getAbsolutePath()));

            }catch (Exception e)
            {
                // Any failure, such as a missing file, clears the value so onImagesReady stops
                // instead of uploading.
                vehicleCertImage = null;
                e.printStackTrace();
            }
            return null;
        }

        protected void onImagesReady(Void aVoid)
        {
            progressDialog.dismiss();
            // A null value means compression failed, and the user sees the empty-fields message.
            if (vehicleCertImage == null)
            {
                Toast.makeText(CertActivity.this, R.string.empty_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            uploadCert();
        }
    }
}

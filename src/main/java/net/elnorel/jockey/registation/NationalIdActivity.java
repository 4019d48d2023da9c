/*
 * Collects a national ID number and a photo of the ID, uploads both in one form POST, and on
 * success opens VehicleActivity. The photo comes from the gallery or from a camera app writing to
 * a file made by createImageFile, and either way its path ends up in imagePath for preview. The
 * next button checks both inputs and starts CompressImageTask, which shrinks and Base64-encodes
 * the photo on a worker thread into nationalIdImageValue. Its main-thread completion calls
 * uploadNationalId, whose parameters read nationalIdValue and nationalIdImageValue at send time.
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

public class NationalIdActivity extends AppCompatActivity
{
    private static final String TAG = NationalIdActivity.class.getSimpleName();

    private EditText nationalIdField;
    private ImageView nationalIdImageView;

    /**
     * imagePath is the local photo file, set before the camera opens or after a gallery pick;
     * nationalIdValue is the ID text captured at submit; nationalIdImageValue is the compressed
     * Base64 photo, null after a failed compression.
     */
    private String imagePath, nationalIdValue, nationalIdImageValue;

    /**
     * Posts the ID number, the encoded image and the user id while a progress dialog blocks the
     * screen. It is called only once nationalIdImageValue is non-null.
     */
    private void uploadNationalId()
    {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, "https://rides.example/api/register/national_id",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d(TAG, response);
                        progressDialog.dismiss();
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);
                            // Status 1 continues to the vehicle step and 0 shows an error; any
                            // other status, or a reply that cannot be parsed, leaves the screen
                            // unchanged with no toast.
                            if(jsonObject.getInt("status") == 1)
                            {
                                Intent intent = new Intent(NationalIdActivity.this, VehicleActivity.class);
                                startActivity(intent);

                            }else if(jsonObject.getInt("status") == 0)
                            {
                                Toast.makeText(NationalIdActivity.this, "Profile Error",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network or HTTP errors dismiss the dialog and show a connection error.
                progressDialog.dismiss();
                Toast.makeText(NationalIdActivity.this, R.string.connection_error,
                        Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley reads these when it builds the body, after onClick and CompressImageTask
                // have filled the fields.
                Map<String, String> params = new HashMap<>();
                params.put("national_id", nationalIdValue);
                params.put("national_id_image", nationalIdImageValue);
                params.put("user_id", "" + RideUtils.getUserId(NationalIdActivity.this));
                return params;
            }
        };

        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Starts a camera app that saves the full-size picture to a file prepared here; nothing
     * happens if no app handles the capture intent or the file cannot be created.
     */
    private void launchCamera()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            File imageFile = null;
            try
            {
                imageFile = createImageFile();
                Log.d(TAG, imagePath);
            }catch (IOException e)
            {
                e.printStackTrace();
            }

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
     * Creates a new empty JPEG in the app's external pictures folder and stores its path in
     * imagePath, so the camera result can be found later. createTempFile adds random digits after
     * the timestamped prefix, which keeps names unique within the same second.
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
        // Lets the font set up in onCreate apply to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 1456: picked from the gallery, 1323: taken with the camera
        if(requestCode == 1456 && resultCode == RESULT_OK && data!=null)
        {
            // Converts the gallery content URI into a file path for Glide and the compressor.
            imagePath = RideUtils.getFilePath(this, data.getData());
            Glide.with(this).load(imagePath).into(nationalIdImageView);
            Log.wtf(TAG, "PATH: " + imagePath);

        }else if (requestCode == 1323 && resultCode == RESULT_OK)
        {
            // The camera wrote to the file from createImageFile, so the path recorded there is
            // loaded.
            Glide.with(this).load(imagePath).into(nationalIdImageView);
            Log.wtf(TAG, "PATH: " + imagePath);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Font defaults are set before the layout is inflated so they take effect on it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/cocon.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        setContentView(R.layout.activity_national_id);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        nationalIdField = findViewById(R.id.etNationalId);
        nationalIdImageView = findViewById(R.id.ivNationalId);
        nationalIdImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // The image source dialog uses gallery request 1456 and camera request 1323,
                // matching the branches in onActivityResult.
                AlertDialog.Builder builder = new AlertDialog.Builder(NationalIdActivity.this);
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
    }

    /**
     * Click handler that acts only on the next button and needs both a non-empty ID number and a
     * chosen photo. The ID text is not trimmed, so a single space counts as filled.
     */
    public void onClick(View view)
    {
        if(view.getId() == R.id.bNext)
        {
            nationalIdValue = nationalIdField.getText().toString();
            if(nationalIdValue.isEmpty() || imagePath == null)
            {
                Toast.makeText(this, R.string.empty_fields, Toast.LENGTH_SHORT).show();
                return;
            }

            // The image work moves off the main thread, and the upload starts from the task's
            // completion.
            new CompressImageTask().execute();
        }
    }

    /**
     * Shows a progress dialog, compresses and encodes the photo on a worker thread, then on the
     * main thread either uploads or reports failure. The data passes through nationalIdImageValue
     * rather than the Void result.
     */
    private class CompressImageTask extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(NationalIdActivity.this);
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
                File oldIdFile = new File(imagePath);
                Log.d(TAG, "FILE 1: " + oldIdFile.length());

                // Shrinks the image to fit 480 by 480 pixels as a JPEG at quality 70 and returns
                // the new file.
                File compressedIdFile = new id.zelory.compressor.Compressor(NationalIdActivity.this)
                        .setMaxWidth(480).setMaxHeight(480).setQuality(70)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG).compressToFile(new File(imagePath));

                Log.d(TAG, "FILE 2: " + compressedIdFile.length());

                // Decodes the compressed file and Base64-encodes it so it fits in a string form
                // parameter.
                nationalIdImageValue = RideUtils.bitmapToBase64(
                        BitmapFactory.decodeFile(compressedIdFile.getAbsolutePath()));

            }catch (Exception e)
            {
                // Any exception leaves the value null, which onImagesReady treats as failure.
                nationalIdImageValue = null;
                e.printStackTrace();
            }
            return null;
        }

        protected void onImagesReady(Void aVoid)
        {
            progressDialog.dismiss();
            // Null means compression failed; the user sees the empty-fields toast and can press
            // next again.
            if (nationalIdImageValue == null)
            {
                Toast.makeText(NationalIdActivity.this, R.string.empty_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            uploadNationalId();
        }
    }
}

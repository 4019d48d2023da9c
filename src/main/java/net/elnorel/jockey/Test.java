/*
 * Lets the user pick a gallery image or take a camera photo, shows it in the image view, then
 * compresses it and uploads it in one of two ways. The image source dialog starts an activity for
 * result, and onActivityResult or createImageFile leaves the chosen file in imagePath, which both
 * upload paths read. The upload button compresses on the calling thread and sends the image as a
 * PNG multipart part. The b64 button runs ImageEncodeTask, which compresses off the main thread,
 * stores a Base64 string in encodedImage, and then posts it as a form field.
 */
package net.elnorel.jockey;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.elnorel.jockey.utils.MultipartRequest;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

/**
 * Scratch screen for picking, compressing and uploading an image.
 */
public class Test extends AppCompatActivity
{
    /**
     * Shows the picked or captured image, and is also the tap target that opens the source dialog.
     */
    private ImageView imageView;
    /**
     * Absolute path of the current image, set by createImageFile for camera shots and by
     * onActivityResult for gallery picks; null until one of them runs.
     */
    private String imagePath;
    /**
     * Base64 form of the compressed image, written by ImageEncodeTask on its worker thread and
     * read by uploadBase64Image; null marks a failed encode.
     */
    private String encodedImage;

    private String getPathFromUri(Uri contentUri)
    {
        // Queries the content provider for the row behind the URI so its DATA column can give a
        // file path.
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);

        if (cursor == null)
            return contentUri.getPath();

        // Moves to the row the picked image URI points at, before the column is read.
        cursor.moveToFirst();

        // Reads the file path from the MediaStore DATA column.
        String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();

        return imagePath;
    }

    private void uploadBitmap(Bitmap bitmap)
    {
        // Shown with no title and an indeterminate spinner; both callbacks below dismiss it.
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
        dialog.show();

        MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, "http://app-backend.example/api/r",
            response ->
            {
                try
                {
                    dialog.dismiss();
                    Log.d("Test", new String(response.data));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }, error ->
        {
            dialog.dismiss();
            error.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
        })
        {
            // No text fields are sent; the request carries only the file part.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                return params;
            }

            @Override
            protected Map<String, FileData> getByteData()
            {
                Map<String, FileData> params = new HashMap<>();
                long imagename = System.currentTimeMillis();
                // The part is named pic, and its file name is built from the current time, e.g. at
                // 123456 ms it becomes 0000123456.png.
                params.put("pic", new FileData( "0000" + imagename + ".png", toPngBytes(bitmap)));

                return params;
            }
        };

        // Sets a 5000 ms timeout with one retry; with a backoff multiplier of 1.0, Volley adds the
        // full timeout again for the retry, so the second attempt waits 10000 ms.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                1.0f));
        // Adds the request to the shared queue; the callbacks above run when it finishes.
        RequestManager.getInstance(this).addToRequestQueue(multipartRequest);
    }

    private File createImageFile() throws IOException
    {
        // The time stamp goes into the prefix, and createTempFile then adds its own random digits,
        // so two shots in the same second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Saves into the shared public Pictures directory, which the camera app writes to through
        // the provider URI.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remembered so that onActivityResult and the compression step can find the photo once the
        // camera returns.
        imagePath = image.getAbsolutePath();
        return image;
    }

    private void dispatchCameraIntent()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Does nothing when no installed app can handle image capture.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            File photoFile = null;
            try
            {
                photoFile = createImageFile();
            }
            catch (IOException ex)
            {
                // On failure photoFile stays null and the camera is not started.
                ex.printStackTrace();
            }

            if (photoFile != null)
            {
                Log.d("Test", "PATH: " + imagePath);
                // The camera app writes its full-size photo to this content URI under the app's
                // FileProvider authority.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this,
                                "net.elnorel.jockey.provider",
                                photoFile));

                // Below Android N the extra is replaced with a plain file URI.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                // 1323 is the camera request code that onActivityResult checks.
                startActivityForResult(takePictureIntent, 1323);
            }
        }
    }

    private File compressImageFile() throws IOException
    {
        // Scales the image at imagePath to fit within 480 by 480, re-encodes it as JPEG at quality
        // 70 and returns the new file.
        return new id.zelory.compressor.Compressor(this)
                .setMaxWidth(480)
                .setMaxHeight(480)
                .setQuality(70)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .compressToFile(new File(imagePath));
    }

    private void uploadBase64Image()
    {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.show();
        // Posts the Base64 string as a form field; no retry policy is set here, so Volley's
        // default applies.
        StringRequest request = new StringRequest(Request.Method.POST, "http://app-backend.example/api/rg",
                response ->
                {
                    Log.d("Test", response);
                    dialog.dismiss();
                }, error ->
        {
            dialog.dismiss();
            Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the body, so encodedImage is read at send
                // time.
                params.put("pic", encodedImage);

                return params;
            }
        };

        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    public byte[] toPngBytes(Bitmap bitmap)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument of 80.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);

        return bos.toByteArray();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 1456 is the gallery pick; its file path is resolved from the returned URI.
        if (requestCode == 1456 && resultCode == RESULT_OK && data != null)
        {
            Uri selectedImage = data.getData();
            imagePath = getPathFromUri(selectedImage);
        }
        else if (requestCode != 1323 || resultCode != RESULT_OK)
        {
            // Reached for any other request code and for a cancelled or failed result, including a
            // gallery result with no data; a successful camera result falls through with imagePath
            // already set by createImageFile.
            return;
        }

        // Glide loads the file path into the image view for either source.
        Glide.with(this).load(imagePath).into(imageView);
    }

    public void onClick(View view)
    {
        if (view.getId() == R.id.upload)
        {
            try
            {
                // If no image has been chosen, imagePath is null and new File throws; the catch
                // below swallows this, so nothing is uploaded.
                Log.d("Test", "FILE 1: " + new File(imagePath).length());
                // Compression and decoding run here on the main thread, unlike the b64 path.
                File resultedFile = compressImageFile();
                Log.d("Test", "FILE 2: " + resultedFile.length());

                Bitmap bitmap = BitmapFactory.decodeFile(resultedFile.getAbsolutePath());
                uploadBitmap(bitmap);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (view.getId() == R.id.b64)
        {
            // Encoding runs in the background, and the task then calls uploadBase64Image itself.
            new ImageEncodeTask().execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        imageView = (ImageView) findViewById(R.id.imageView);
        // Tapping the image offers the gallery on the positive button and the camera on the
        // negative button.
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Test.this);
                builder.setIcon(R.drawable.ic_camera_alt_black_24dp);
                builder.setTitle(R.string.image_source);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.gallery), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // 1456 marks this as a gallery pick for onActivityResult.
                        startActivityForResult(intent, 1456);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(getString(R.string.camera), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dispatchCameraIntent();
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Compresses and Base64-encodes the current image off the main thread, then uploads it from
     * onPostExecute, which runs on the UI thread.
     */
    private class ImageEncodeTask extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                Log.d("Test", "FILE 1: " + new File(imagePath).length());
                File resultedFile = compressImageFile();
                Log.d("Test", "FILE 2: " + resultedFile.length());

                Bitmap bitmap = BitmapFactory.decodeFile(resultedFile.getAbsolutePath());
                // RideUtils.bitmapToBase64 turns the decoded bitmap into the string that is sent
                // as pic.
                encodedImage = RideUtils.bitmapToBase64(bitmap);
            }
            catch (Exception e)
            {
                // Any failure, including a missing image path, clears the string so that
                // onPostExecute reports it instead of uploading.
                encodedImage = null;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(Test.this);
            progressDialog.setMessage("Loading Images");
            // Shown before the work starts and dismissed in onPostExecute.
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            progressDialog.dismiss();
            // A null string means the encode failed, and the user sees the empty_fields message.
            if (encodedImage == null)
            {
                Toast.makeText(Test.this, R.string.empty_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            uploadBase64Image();
        }
    }
}

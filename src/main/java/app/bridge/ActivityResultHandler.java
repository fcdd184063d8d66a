/*
 * Turns the result of a file pick or a camera shot into a call to a JavaScript function in the
 * host activity's page, passing the file's name and its content as Base64. The action given to the
 * constructor picks the branch: 1 reads the picked uri as it is, and any other value reads the
 * photo from the activity's fileUri. That photo is then rotated or cropped to the activity's
 * printMode, scaled down to printHeight and then printWidth, and compressed as JPEG. The
 * activity's statusText is passed as the first argument of every JavaScript call.
 */
package app.bridge;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * One instance serves one launcher, so the action is fixed for its life.
 */
public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult> {
    public final int action;
    public final JsBridge host;

    public ActivityResultHandler(JsBridge jsBridge, int action) {
        this.action = action;
        this.host = jsBridge;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(ActivityResult result) {
        handleResult(result);
    }

    /**
     * Does its work on the thread that delivers the result and ends by calling evaluateJs on the
     * host activity. The only exception is the file branch, where a cancelled pick or a failure
     * makes no call.
     */
    public final void handleResult(ActivityResult result) {
        // Action 1 is a file pick; every other value is treated as a camera result.
        switch (this.action) {
            case 1:
                // A cancelled pick returns without calling JavaScript.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        try {
                            Uri data = intent.getData();
                            // The name is taken through the host before the stream is opened, and
                            // it is also used in the log lines below.
                            String fileName = this.host.getFileName(data);
                            Log.d(">>>>>>>>>>>>>> 1: ", fileName);
                            // The whole file is copied into memory in 1024-byte chunks before it
                            // is encoded. Any exception here or later is only printed, and
                            // JavaScript is not called.
                            InputStream inputStream = this.host.activity.getContentResolver().openInputStream(data);
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            while (true) {
                                int read = inputStream.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                byteArrayOutputStream.write(buffer, 0, read);
                            }
                            inputStream.close();
                            // NO_WRAP keeps the output on one line inside the
                            // JavaScript string literal.
                            String encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
                            Log.d(">>>>>>>>>>>>>> 2: ", fileName);
                            // Escape the name so it stays inside the JavaScript string literal
                            String jsFileName = fileName.replace("\\", "\\\\").replace("'", "\\'");
                            // Arguments are status text, escaped file name and Base64 content,
                            // each inside single quotes.
                            this.host.activity.evaluateJs("Raspuns_phoneFile2Server('" + this.host.activity.statusText + "','" + jsFileName + "','" + encoded + "')");
                            Log.d(">>>>>>>>>>>>>> 3: ", String.valueOf(encoded.length()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return;
            default:
                Log.d(">>>>>>>> startCamera2Server ", "1");
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Bitmap bitmap;
                    // A failed decode of fileUri leaves bitmap null, and the method then returns
                    // an error text to JavaScript.
                    this.host.activity.getContentResolver().notifyChange(this.host.activity.fileUri, null);
                    ContentResolver contentResolver = this.host.activity.getContentResolver();
                    try {
                        // The image is decoded at full size from the uri the camera wrote to.
                        bitmap = MediaStore.Images.Media.getBitmap(contentResolver, this.host.activity.fileUri);
                    } catch (Exception e) {
                        Log.e("startCamera2Server", e.getMessage());
                        bitmap = null;
                    }
                    Log.d(">>>>>>>> startCamera2Server ", "2");
                    if (bitmap != null) {
                        Log.d(">>>>>>>> startCamera2Server ", "3");
                        Log.d(">>>>>>>> startCamera2Server ", "4");
                        try {
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            // The name comes from the current local time, for example
                            // NXM_2024-01-31_142501.jpg, and is only sent to JavaScript.
                            String imageFileName = "NXM_" + DateFormat.format("yyyy-MM-dd_HHmmss", new Date()).toString() + ".jpg";
                            Log.d(">>>>>>>> imageFileName ", imageFileName);
                            Log.d(">>>>>>>> actualWidth ", String.valueOf(width));
                            Log.d(">>>>>>>> actualHeight ", String.valueOf(height));
                            // Rotation happens only when the shape disagrees with printMode:
                            // landscape pixels with "portrait", or portrait pixels with
                            // "landscape". For example, 4000x3000 in "portrait" is turned 90
                            // degrees to 3000x4000. Otherwise the image is kept, and only "1:1"
                            // crops it.
                            if ((width <= height || !this.host.activity.printMode.equals("portrait")) && (height <= width || !this.host.activity.printMode.equals("landscape"))) {
                                if (this.host.activity.printMode.equals("1:1") && width != height) {
                                    if (width > height) {
                                        // Centre crop of a wide image: for 4000x3000 the x offset
                                        // is 2000 - 1500 = 500, which gives 3000x3000.
                                        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, (width / 2) - (height / 2), 0, height, height);
                                        bitmap.recycle();
                                        bitmap = croppedBitmap;
                                        Log.d(">>>>>>>> 1:1 ", "actualWidth > actualHeight");
                                    } else {
                                        // Centre crop of a tall image: for 3000x4000 the y offset
                                        // is 500, which gives 3000x3000.
                                        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, (height / 2) - (width / 2), width, width);
                                        bitmap.recycle();
                                        bitmap = croppedBitmap;
                                        Log.d(">>>>>>>> 1:1 ", "actualHeight > actualWidth");
                                    }
                                }
                            } else {
                                // Each replaced bitmap is recycled straight after its copy is
                                // made, so only one large bitmap is held at a time.
                                Matrix matrix = new Matrix();
                                matrix.postRotate(90.0f);
                                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                bitmap.recycle();
                                bitmap = rotatedBitmap;
                            }
                            int width2 = bitmap.getWidth();
                            int height2 = bitmap.getHeight();
                            // Height is capped first, keeping the ratio. With printHeight 1000, a
                            // 3000x4000 image becomes 3000*1000/4000 = 750 wide, so 750x1000. A
                            // value of 0 or less turns the cap off.
                            if (this.host.activity.printHeight > 0 && height2 > this.host.activity.printHeight) {
                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (width2 * this.host.activity.printHeight) / height2, this.host.activity.printHeight, false);
                                bitmap.recycle();
                                bitmap = scaledBitmap;
                            }
                            int width3 = bitmap.getWidth();
                            int height3 = bitmap.getHeight();
                            // The width cap then works on the result. With printWidth 600,
                            // 750x1000 becomes 600x(1000*600/750) = 600x800. Integer division
                            // truncates.
                            if (this.host.activity.printWidth > 0 && width3 > this.host.activity.printWidth) {
                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, this.host.activity.printWidth, (height3 * this.host.activity.printWidth) / width3, false);
                                bitmap.recycle();
                                bitmap = scaledBitmap;
                            }
                            // jpegQuality is clamped: 1 to 49 becomes 50, while 0, negatives or
                            // above 100 become 100. The clamped value is written back to the
                            // activity.
                            if (this.host.activity.jpegQuality > 0 && this.host.activity.jpegQuality < 50) {
                                this.host.activity.jpegQuality = 50;
                            }
                            if (this.host.activity.jpegQuality <= 0 || this.host.activity.jpegQuality > 100) {
                                this.host.activity.jpegQuality = 100;
                            }
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, this.host.activity.jpegQuality, outputStream);
                            bitmap.recycle();
                            // The Base64 JPEG is inlined as the third argument; the name needs no
                            // escaping because it is built above.
                            this.host.activity.evaluateJs("Raspuns_camera2Server('" + this.host.activity.statusText + "','" + imageFileName + "','" + Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP) + "')");
                            return;
                        } catch (Exception e) {
                            // Any failure while transforming or compressing sends the error text
                            // with empty content.
                            this.host.activity.evaluateJs("Raspuns_camera2Server('" + this.host.activity.statusText + "','Eroare prelucrare imagine','')");
                            Log.e("takeAPhoto2Server", "Eroare prelucrare imagine ..." + e.getMessage());
                            e.printStackTrace();
                            return;
                        }
                    }
                    // Reached when decoding fileUri failed and bitmap stayed null.
                    this.host.activity.evaluateJs("Raspuns_camera2Server('" + this.host.activity.statusText + "','Eroare prelucrare imagine','')");
                    return;
                }
                Log.d("takeAPhoto2Server", "Utilizatorul nu a facut poza...");
                // A camera result other than OK is reported as the user giving up, with empty
                // content.
                this.host.activity.evaluateJs("Raspuns_camera2Server('" + this.host.activity.statusText + "','Utilizatorul a renuntat','')");
                return;
        }
    }
}

/*
 * Lets an activity or fragment get one image, either from the gallery or from a new camera photo,
 * and hands back a smaller JPEG copy in the app's cache directory. Construction registers three
 * result launchers on the owner. pickFromGallery and pickFromCamera start them, and the camera
 * path asks for permission first when it is not yet granted. Both result paths end in
 * processImage, which runs on one background thread: it copies the source into the cache,
 * downsamples and re-encodes it, then reports onImageSelected or onCancel on the UI thread. The
 * camera target URI is shared between launch and result, and release stops the worker thread.
 */
package com.cynevan.musicbox.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.savedstate.SavedStateRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImagePickerUtil {

    /**
     * onImageSelected is the only abstract method, so a lambda can serve as the callback. onCancel
     * is a no-op unless overridden, and it covers a denied permission, a dismissed picker or
     * camera, and any failure while copying or creating the target.
     */
    @FunctionalInterface
    public interface ImagePickerCallback {
        /**
         * Receives a file-scheme URI of the compressed JPEG together with the same file.
         */
        void onImageSelected(Uri uri, File file);
        default void onCancel() {}
    }

    private final Context context;
    private final ImagePickerCallback callback;
    /**
     * Single thread, so images picked in quick succession are processed one after another in call
     * order.
     */
    private final ExecutorService executorService;

    private ActivityResultLauncher<String> galleryLauncher;
    private ActivityResultLauncher<Uri> cameraLauncher;
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    /**
     * The target the camera writes to. It is set just before the camera launches, kept over a
     * recreation under CAMERA_URI_KEY, and read when the result arrives.
     */
    private Uri cameraUri;
    /**
     * Used both as the saved-state registry key and as the key inside the stored Bundle.
     */
    private static final String CAMERA_URI_KEY = "image_picker_camera_uri";

    // 通过 Activity 创建
    public static ImagePickerUtil fromActivity(ComponentActivity activity, ImagePickerCallback callback) {
        // Launchers are registered here, and AndroidX only allows that before the owner reaches
        // STARTED, so build the helper early, for example in onCreate.
        return new ImagePickerUtil(activity, callback);
    }

    // 通过 Fragment 创建
    public static ImagePickerUtil fromFragment(Fragment fragment, ImagePickerCallback callback) {
        // requireContext throws if the fragment is not attached yet, so this must run after
        // attachment but still before the fragment is started.
        return new ImagePickerUtil(fragment.requireContext(), callback, fragment);
    }

    private ImagePickerUtil(ComponentActivity activity, ImagePickerCallback callback) {
        this.context = activity;
        this.callback = callback;
        this.executorService = Executors.newSingleThreadExecutor();
        registerLaunchers(activity);
    }

    private ImagePickerUtil(Context context, ImagePickerCallback callback, Fragment fragment) {
        this.context = context;
        this.callback = callback;
        this.executorService = Executors.newSingleThreadExecutor();
        registerLaunchers(fragment);
    }

    private void registerLaunchers(ComponentActivity activity) {
        // Runs before the launchers are registered, so a result delivered to a recreated owner
        // already sees the restored cameraUri. The registry rejects a second provider under the
        // same key, so only one instance per owner is possible.
        keepCameraUri(activity.getSavedStateRegistry());
        galleryLauncher = activity.registerForActivityResult(new ActivityResultContracts.GetContent(), this::handleGalleryResult);

        cameraLauncher = activity.registerForActivityResult(new ActivityResultContracts.TakePicture(), this::handleCameraResult);

        // After a grant the camera opens at once. After a denial a toast is shown and the caller
        // gets onCancel.
        cameraPermissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        launchCameraInternal();
                    } else {
                        Toast.makeText(context, "需要相机权限才能拍照", Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                });
    }

    private void registerLaunchers(Fragment fragment) {
        keepCameraUri(fragment.getSavedStateRegistry());
        galleryLauncher = fragment.registerForActivityResult(new ActivityResultContracts.GetContent(), this::handleGalleryResult);

        cameraLauncher = fragment.registerForActivityResult(new ActivityResultContracts.TakePicture(), this::handleCameraResult);

        cameraPermissionLauncher = fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        launchCameraInternal();
                    } else {
                        Toast.makeText(context, "需要相机权限才能拍照", Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                });
    }

    /**
     * Keeps the camera target in the owner's saved state, so a photo taken while the activity was
     * recreated still reaches the new instance.
     */
    private void keepCameraUri(SavedStateRegistry registry) {
        // Restored state is present only when the owner is being recreated; on a fresh start
        // cameraUri stays null.
        Bundle saved = registry.consumeRestoredStateForKey(CAMERA_URI_KEY);
        if (saved != null) {
            cameraUri = saved.getParcelable(CAMERA_URI_KEY);
        }
        registry.registerSavedStateProvider(CAMERA_URI_KEY, () -> {
            Bundle state = new Bundle();
            state.putParcelable(CAMERA_URI_KEY, cameraUri);
            return state;
        });
    }

    private void handleGalleryResult(Uri uri) {
        // GetContent yields null when the user backs out of the picker.
        if (uri != null) {
            processImage(uri);
        } else if (callback != null) {
            callback.onCancel();
        }
    }

    private void handleCameraResult(Boolean success) {
        // success is a boxed Boolean, so it is null-checked before unboxing.
        if (success != null && success && cameraUri != null) {
            processImage(cameraUri);
        } else {
            // On Android Q and later createImageUri has already inserted a MediaStore row before
            // launch, so a cancelled or failed shot would otherwise leave an empty entry behind.
            if (cameraUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.getContentResolver().delete(cameraUri, null, null);
            }
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    // 从相册选择图片
    public void pickFromGallery() {
        galleryLauncher.launch("image/*");
    }

    // 启动相机拍照
    public void pickFromCamera() {
        // When the permission is already granted, the permission launcher is skipped entirely.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        } else {
            launchCameraInternal();
        }
    }

    private void launchCameraInternal() {
        try {
            // Assigned before launch so the saved-state provider can capture it if the owner is
            // destroyed while the camera is open.
            cameraUri = createImageUri();
            if (cameraUri != null) {
                cameraLauncher.launch(cameraUri);
            } else if (callback != null) {
                callback.onCancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    private Uri createImageUri() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName + ".jpg");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            // insert can return null, which launchCameraInternal turns into onCancel.
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // createTempFile places random characters between prefix and suffix, so two shots in
            // the same second still get distinct files. It falls back to the cache directory when
            // external storage is unavailable.
            File image = File.createTempFile(imageFileName, ".jpg",
                    storageDir != null ? storageDir : context.getCacheDir());
            // The authority must match a FileProvider declared by the app; otherwise getUriForFile
            // throws, and the catch in launchCameraInternal reports onCancel.
            return FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", image);
        }
    }

    private void processImage(Uri sourceUri) {
        executorService.execute(() -> {
            try {
                // Copying first gives the decoder a plain file path, whatever kind of URI the
                // image came from.
                File originalFile = copyUriToCache(sourceUri);
                if (originalFile == null || !originalFile.exists()) {
                    runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    });
                    return;
                }

                File compressedFile = compressImage(originalFile);

                runOnUiThread(() -> {
                    if (callback != null) {
                        // The URI points at the compressed file in the cache directory, not at the
                        // gallery or camera source.
                        Uri compressedUri = Uri.fromFile(compressedFile);
                        callback.onImageSelected(compressedUri, compressedFile);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    if (callback != null) {
                        callback.onCancel();
                    }
                });
            }
        });
    }

    private void runOnUiThread(Runnable runnable) {
        // Results are posted only when the context is an Activity; for any other context the
        // runnable is not run and no callback fires.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
        }
    }

    // 复制URI到缓存目录
    private File copyUriToCache(Uri uri) {
        try {
            String fileName = "temp_" + System.currentTimeMillis() + ".jpg";
            File cacheFile = new File(context.getCacheDir(), fileName);

            // Both streams are closed by try-with-resources, including on the early null return.
            // The output file is created before the input is checked.
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
                 FileOutputStream outputStream = new FileOutputStream(cacheFile)) {

                // A content resolver can return null instead of throwing when the provider gives
                // no stream.
                if (inputStream == null) return null;

                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();

                return cacheFile;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // 压缩图片
    private File compressImage(File originalFile) {
        try {
            System.out.println("原始图片路径: " + originalFile.getAbsolutePath());
            System.out.println("原始图片大小: " + originalFile.length() / 1024 + " KB");

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode fills outWidth and outHeight without allocating pixel memory,
            // which calculateInSampleSize needs.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(originalFile.getAbsolutePath(), options);

            int maxSize = 1200;
            int sampleSize = calculateInSampleSize(options, maxSize, maxSize);
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;

            Bitmap bitmap = BitmapFactory.decodeFile(originalFile.getAbsolutePath(), options);
            // Undecodable data yields null; the uncompressed copy is then returned and delivered
            // as the result.
            if (bitmap == null) {
                return originalFile;
            }

            // Both sides are cut to a third with one shared scale, raised so the shorter side
            // keeps up to 300 px but never above the decoded size. For example, 2000x1500 becomes
            // 666x500.
            float scale = Math.max(1f / 3, Math.min(1f, 300f / Math.min(bitmap.getWidth(), bitmap.getHeight())));
            int targetWidth = Math.max((int) (bitmap.getWidth() * scale), 1);
            int targetHeight = Math.max((int) (bitmap.getHeight() * scale), 1);

            // Filtering smooths the downscale. The call may return the source itself when the size
            // is unchanged.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);

            File compressedFile = new File(context.getCacheDir(), "compressed_" + originalFile.getName());
            int quality = 80;
            try (FileOutputStream fos = new FileOutputStream(compressedFile)) {
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
            }

            System.out.println("压缩后初始大小: " + compressedFile.length() / 1024 + " KB");

            // Starting at quality 80, each pass lowers it by 10 while the file exceeds 1 MiB. This
            // gives at most six re-encodes, ending at quality 20 whatever the size.
            while (compressedFile.length() > 1024 * 1024 && quality > 20) {
                quality -= 10;
                try (FileOutputStream fos = new FileOutputStream(compressedFile)) {
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    fos.flush();
                }

                System.out.println("调整质量到: " + quality + "%");
                System.out.println("再次压缩后大小: " + compressedFile.length() / 1024 + " KB");
            }

            // Guards against recycling the same bitmap twice when no scaling took place.
            if (bitmap != scaledBitmap) {
                bitmap.recycle();
            }
            scaledBitmap.recycle();

            System.out.println("最终压缩图片路径: " + compressedFile.getAbsolutePath());
            System.out.println("最终压缩图片大小: " + compressedFile.length() / 1024 + " KB");

            // The "compressed_" prefix always makes the names differ, so the temporary copy is
            // deleted here.
            if (!originalFile.getName().equals(compressedFile.getName())) {
                originalFile.delete();
            }

            return compressedFile;

        } catch (Exception e) {
            e.printStackTrace();
            // On any error the uncompressed copy is returned and still reported as the selected
            // image.
            return originalFile;
        }
    }

    // 计算采样率
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Returns a power of two, the largest sampling that keeps both halved sides at or above
        // the request. For a 4000x3000 photo with 1200 requested, the halves are 2000x1500. Both
        // are at least 1200, so the sample becomes 2, and at 1000 the loop stops. The decode is
        // therefore 2000x1500, while a 1000x800 image keeps 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * shutdown lets work already queued finish. Later picks cannot be processed because execute on
     * a shut-down executor throws RejectedExecutionException.
     */
    public void release() {
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}

/*
 * Profile screen that shows the stored user's name and picture, refreshes them from the server,
 * and lets the user replace the picture from the camera or gallery, delete it, or log out. An
 * image change goes from the picker dialog through the storage permission, the external app's
 * result, an optional JPEG downscale and an upload. Replies arrive as Otto events handled by the
 * Subscribe methods. The user, tempImageFile and loadingDialog fields are shared across these
 * callbacks. A user who is not logged in gets the editor at once, and most end points call
 * finishIfNotLoggedIn.
 */
package com.zalrolix.auth;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.squareup.otto.Subscribe;

import com.taldaro.common.ImageSourcePicker;
import com.taldaro.common.util.AppUtils;
import com.taldaro.kit.network.NetworkUtils;
import com.taldaro.zalrolix.R;
import com.taldaro.wrapper.Baskia;
import com.zalrolix.ActivityLauncher;
import com.zalrolix.BaseActivity;
import com.zalrolix.api.auth.AuthService;
import com.zalrolix.bookshelf.BookshelfPrefs;
import com.zalrolix.util2.PermissionUtils;
import com.zalrolix.dialogs.SimpleDialog.SimpleDialogLauncher;
import com.zalrolix.dialogs.TextDialog.TextDialogLauncher;
import com.zalrolix.payload.Results;
import com.zalrolix.rest.delivery.AuthDTO;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.util.BitmapLoader;
import com.zalrolix.util.ImageFileUtils;
import com.zalrolix.view.LoadingDialog;
import com.zalrolix.view.ProfileView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {
    private static final int MAX_IMAGE_DIMENSION = 960;
    /**
     * Request IDs passed to AuthService; UPLOAD_ID is one above ACTIVITY_ID, so the upload call
     * uses a different ID from the fetch and delete calls.
     */
    private static final int ACTIVITY_ID = ProfileActivity.class.hashCode();
    private static final int UPLOAD_ID = ACTIVITY_ID + 1;
    private ProfileView profileView;
    private TextView userNameView;
    private LoadingDialog loadingDialog;

    private User user;
    /**
     * The file the camera writes into or the gallery image is copied into; it is set before the
     * external app starts and read again when its result returns.
     */
    private File tempImageFile;

    /**
     * Reads the user field, so it must run only after user has been assigned.
     */
    private void updateProfileViews() {
        userNameView.setText(user.name);
        Baskia.loadImage(this, profileView, user.profile_img, R.drawable.profile_placeholder);
    }

    /**
     * The camera app writes straight into tempImageFile, so the result Intent is not read; a
     * missing file ends the flow silently, with no toast.
     */
    private void handleCameraResult() {
        if (tempImageFile == null || !tempImageFile.exists()) {
            return;
        }

        uploadProfileImage(tempImageFile);
    }

    /**
     * Copies the picked content into a local file first, because the downscale and upload steps
     * work on a file path. On an IOException only a toast is shown and the activity stays open.
     */
    private void handleGalleryResult(Uri uri) {
        try {
            tempImageFile = ImageFileUtils.createImageFileForUri(getBaseContext(), uri);
            ImageFileUtils.copyUriToFile(this, uri, tempImageFile);
            uploadProfileImage(tempImageFile);
        } catch (IOException e) {
            Toast.makeText(this, R.string.alert_update_profile_image_failed, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * If the permission is already held, the picker opens at once; otherwise the answer comes back
     * through onRequestPermissionsResult, which opens the picker when access is granted.
     */
    private void startProfileImageEdit() {
        int requestCode = getPermissionRequestCode();
        String permissionName = getStoragePermission();
        if (PermissionUtils.hasPermission(this, permissionName)) {
            showImageSourceDialog();
            return;
        }

        requestStoragePermission(permissionName, requestCode);
    }

    private void deleteProfileImage() {
        // Dismisses any earlier loading dialog before the field is replaced, so no shown dialog is
        // left without a reference; onProfileImageDeleted dismisses the new one.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        AuthService.deleteProfileImage(this, ACTIVITY_ID);
    }

    private void finishIfNotLoggedIn() {
        if (!AppUtils.isNotLoggedIn(this)) {
            return;
        }

        finish();
    }

    /**
     * API levels above P (28), that is 29 and up, ask for read access, and 28 and below ask for
     * write access; getPermissionRequestCode uses the same split so the request code matches the
     * permission.
     */
    public static String getStoragePermission() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                ? Manifest.permission.READ_EXTERNAL_STORAGE
                : Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    private static int getPermissionRequestCode() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) ? PermissionUtils.REQUEST_CODE_READ_STORAGE : PermissionUtils.REQUEST_CODE_WRITE_STORAGE;
    }

    private void onPickerDismissed(DialogInterface anInterface) {
        finishIfNotLoggedIn();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission(String permission, int requestCode) {
        requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * The bitmap is decoded before the FileOutputStream opens, because opening the stream
     * truncates the same file the pixels are read from; the result overwrites the original as a
     * JPEG at quality 91.
     */
    private void compressImage(File imgFile) throws IOException {
        Bitmap bitmap = BitmapLoader.decodeScaledFile(imgFile.getPath(), true,
                MAX_IMAGE_DIMENSION);
        try (FileOutputStream out = new FileOutputStream(imgFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 91, out);
        }
    }

    private void uploadProfileImage(File imageFile) {
        // A null or missing file is ignored without any feedback.
        if (imageFile != null && imageFile.exists()) {
            // A new loading dialog is shown for each upload; onProfileImageUpdated dismisses it,
            // or the catch below does when the upload never starts.
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            try {
                if (needsDownscale(imageFile.getPath())) {
                    compressImage(imageFile);
                }
                // A failed downscale lands in the catch and nothing is uploaded; the catch then
                // ends the flow as a server reply would.
                AuthService.uploadProfileImage(this, UPLOAD_ID, tempImageFile);
            } catch (Exception e) {
                loadingDialog.dismiss();
                Toast.makeText(this, R.string.alert_update_profile_image_failed, Toast.LENGTH_LONG)
                        .show();
                finishIfNotLoggedIn();
            }
        }
    }

    /**
     * Only names ending in .jpg, in any letter case, are measured; .jpeg, .png and other files are
     * uploaded unchanged. inJustDecodeBounds reads only the width and height, without decoding
     * pixels. For example 1200x800 returns true because 1200 > 960, while 960x960 returns false
     * because the test is strictly greater.
     */
    private boolean needsDownscale(String imgPath) {
        if (imgPath.toLowerCase().endsWith(".jpg")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, options);
            if (options.outWidth > MAX_IMAGE_DIMENSION || options.outHeight > MAX_IMAGE_DIMENSION) {
                return true;
            }
        }
        return false;
    }

    // region Image Picker
    private void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.profile_update_title);
        // Item positions in profile_update_options map to the OPTION constants below, so
        // reordering that array changes which action each row runs.
        builder.setItems(R.array.profile_update_options,
                new DialogInterface.OnClickListener() {
                    private static final int OPTION_CAMERA = 0;
                    private static final int OPTION_GALLERY = 1;
                    private static final int OPTION_DELETE = 2;

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case OPTION_CAMERA:
                                // Open camera app
                                tempImageFile = ImageFileUtils.createImageFile(getBaseContext());
                                ImageSourcePicker.openCamera(ProfileActivity.this, tempImageFile);
                                break;
                            case OPTION_GALLERY:
                                // Open gallery app
                                ImageSourcePicker.openGallery(ProfileActivity.this);
                                break;
                            case OPTION_DELETE:
                                // Remove current profile image
                                deleteProfileImage();
                                break;
                            default:
                                break;
                        }

                        dialog.dismiss();
                    }
                });
        // Runs on every dismissal, including the dismiss call above after an option is picked.
        builder.setOnDismissListener(dialog -> onPickerDismissed(dialog));
        builder.show();
    }
    // endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result skips handling and may close the screen; an OK result with
        // any other request code does nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 30001:
                    // Handle photo taken from camera.
                    handleCameraResult();
                    break;
                case 30002:
                    // Handle picture selected from the gallery.
                    Uri uri = data.getData();
                    handleGalleryResult(uri);
                    break;
            }
        } else {
            finishIfNotLoggedIn();
        }
    }

    @Override
    // Click listener for buttons in the profile
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_close: {
                finish();
                break;
            }
            case R.id.profile_edit_image: {
                startProfileImageEdit();
                break;
            }
            case R.id.profile_logout: {
                // Logout needs a connection and is refused while any book is still marked as
                // downloading. Otherwise the logout screen opens, and this screen closes when the
                // onLogout event arrives.
                if (NetworkUtils.isConnected(this)) {
                    // Don't allow logout if books are being downloaded
                    if (BookshelfPrefs.hasDownloadingBooks(this)) {
                        SimpleDialogLauncher.showMessageRes(this, R.string.alert_logout_while_downloading);
                    } else {
                        ActivityLauncher.openLogout(this);
                    }
                } else {
                    TextDialogLauncher.showMessageRes(this, R.string.offline_logout_require_network);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.ProfileTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // The locally stored user fills the views at once; fetchUserInfo below replaces it when
        // onLatestUserInformation receives a good reply.
        user = User.get(this);
        userNameView = findViewById(R.id.profile_user_name);
        profileView = findViewById(R.id.profile_user_image);
        findViewById(R.id.profile_close).setOnClickListener(this);
        findViewById(R.id.profile_edit_image).setOnClickListener(this);
        findViewById(R.id.profile_logout).setOnClickListener(this);

        // Always refresh user information when entering this page
        updateProfileViews();
        AuthService.fetchUserInfo(this, ACTIVITY_ID);

        if (AppUtils.isNotLoggedIn(this)) {
            startProfileImageEdit();
        }
    }

    @Override
    protected String getScreenName() {
        return "Profile";
    }

    //region EventBus
    @Subscribe
    public void onLatestUserInformation(AuthDTO.Userinfo userinfo) {
        // Both the HTTP status and the response body code must be 200 and the user must be
        // non-null; otherwise the reply is ignored and the cached user stays on screen.
        if (userinfo.httpStatus != 200
                || userinfo.response.code != 200
                || userinfo.response.user == null) {
            return;
        }

        user = userinfo.response.user;
        // The new user is stored both through User.set and through AuthService.saveUser, which
        // also receives the access key from the same reply.
        user.set(this);
        AuthService.saveUser(this, userinfo.response.user, userinfo.response.accessKey);
        updateProfileViews();
    }

    @Subscribe
    public void onLogout(Results.BoolResult result) {
        finish();
    }

    @Subscribe
    public void onProfileImageDeleted(AuthDTO.ProfileImageDeleted response) {
        loadingDialog.dismiss();

        // On failure nothing changes and no message is shown. On success the cached user loses its
        // image URL and the placeholder is set directly, with no network load.
        if (response.success) { // Update the profile image
            if (user != null) {
                user.profile_img = null;
                user.set(this);
            }

            profileView.setImageResource(R.drawable.profile_placeholder);
            Toast.makeText(this, R.string.auth_guide_profile_update_complete, Toast.LENGTH_LONG)
                    .show();
        }
        finishIfNotLoggedIn();
    }

    @Subscribe
    public void onProfileImageUpdated(AuthDTO.ProfileImageUpdated response) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (response.success) { // Update the profile image
            // A null profile_url leaves the stored URL unchanged, though the image load below
            // still receives it.
            if (user != null && response.response.profile_url != null) {
                user.profile_img = response.response.profile_url;
                user.set(this);
            }

            Toast.makeText(this, R.string.auth_guide_profile_img_change_complete, Toast.LENGTH_LONG)
                    .show();
            // Show new image
            Baskia.loadImage(this, profileView, response.response.profile_url, R.drawable.profile_placeholder);
        } else {
            // An httpStatus of -1 selects the network-required message; any other failed status
            // shows the generic failure.
            if (response.httpStatus != -1) {
                Toast.makeText(this, R.string.alert_update_profile_image_failed, Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(this, R.string.network_required_featured, Toast.LENGTH_LONG).show();
            }
        }
        finishIfNotLoggedIn();
    }
    //endregion

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, which Android returns when the request is interrupted, is
        // ignored, as are all other request codes.
        if (grantResults.length > 0 && (requestCode == PermissionUtils.REQUEST_CODE_READ_STORAGE || requestCode == PermissionUtils.REQUEST_CODE_WRITE_STORAGE)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showImageSourceDialog();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, R.string.runtime_permission_has_been_denied, Toast.LENGTH_LONG)
                        .show();
                finishIfNotLoggedIn();
            } else {
                // Any result other than granted or denied shows a hint to check the app settings.
                Toast.makeText(this, R.string.runtime_permission_check_settings, Toast.LENGTH_LONG)
                        .show();
                finishIfNotLoggedIn();
            }
        }
    }
}

/*
 * Runs the account edit screen. It fills name, bio, website and avatar from mUser, shows the
 * toolbar done button once any of them changes, and on done checks that the name is not blank
 * before sending the values to both the Firebase login manager and the user API manager. A picked
 * avatar is cropped to a centred square, scaled to 180–512 pixels a side, written as JPEG to a
 * fixed file and sent with the next profile update. Event listeners set in onResume refresh the
 * form and progress bar and show errors. The screen also shows the linked sign-in provider,
 * log-out, notifications and a debug-only delete block.
 */
package com.calrozo.EditAccountUi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.calrozo.AccountUiSettings;
import com.calrozo.BaseActivities.FirebaseBaseActivity;
import com.calrozo.LoginUi.LoginWithProvidersActivity;
import com.calrozo.LoginUi.R;
import com.calrozo.analytics.Analytics;
import com.calrozo.firebaseLoginApi.FirebaseLoginConstants;
import com.calrozo.firebaseLoginApi.FirebaseLoginManager;
import com.calrozo.firebaseLoginApi.GoogleApiManager;
import com.calrozo.firebaseLoginApi.GoogleApiManagerContainer;
import com.calrozo.rhythmsUserApi.UserApi.UserApiConstants;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.Graphics.ImageProcessingUtils;
import com.calrozo.utils.Other.MyTextUtils;
import com.calrozo.utils.Other.ToastFactory;
import com.calrozo.utils.System.MyLog;
import com.tordevio.rhythmsuser.UserManager;
import com.yelp.android.webimageview.OnImageSetListener;
import com.yelp.android.webimageview.WebImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class AccountEditActivity extends FirebaseBaseActivity {
    /**
     * Request code for the image chooser, matched again in onActivityResult.
     */
    private final static int PICK_IMAGE_TASK = 10;

    /**
     * Upper bound in pixels for each side of the saved avatar; larger pictures are scaled down to
     * it.
     */
    private final static int MAX_AVATAR_SIZE = 512;
    /**
     * Lower bound for each side; smaller pictures are scaled up to it.
     */
    private final static int MIN_AVATAR_SIZE = 180;

    private WebImageView mAvatar;

    private TextInputEditText mEditNameEditText;
    private TextInputLayout mEditNameLayout;
    private TextInputEditText mEditBioEditText;
    private TextInputEditText mEditWebsiteEditText;

    private TextInputLayout mEditBioLayout;
    private TextInputLayout mEditWebsiteLayout;

    /**
     * One fixed file in the app's files directory; each new pick deletes it and writes it again.
     */
    private File mAvatarFile;
    /**
     * URI of the last picked image; while null, decodeBitmapPickedFromGallery returns at once.
     */
    private String mPickedAvatarUriString = null;
    /**
     * True only after a pick was decoded and fully written to mAvatarFile; the done button then
     * passes the file path, otherwise an empty string.
     */
    private boolean mAvatarFileReadyToUpload = false;

    private View mProviderBlock;
    private View mProviderBlockSeparator;
    private View mConnectWithGoogleBlock;
    private View mLogOutBlock;
    private View mConnectWithGoogleSeparator;
    private TextView mUserNameFromProvider;
    private ImageView mUserProviderImageView;
    private ImageView mFirebaseUserProviderArrow;

    private ProgressBar mProgressBar;
    private Toolbar mToolbar;

    private View mLogOutAndDeleteBlock;
    private View mLogOutAndDeleteBlockSeparator;

    private View mNotificationsBlock;

    /**
     * Set by showApplyButton and cleared when hideApplyButton hides the button, so
     * hideApplyButton(false) can keep the button for edits that were not sent yet.
     */
    private boolean mIsUserInputChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_account_edit);
        mRootView = (FrameLayout)findViewById(R.id.firebase_signed_in_user_edit_root);

        mToolbar = findViewById(R.id.firebase_edit_user_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        // The done item starts hidden (hideApplyButton at the end of onCreate) and appears only
        // after an edit.
        mToolbar.inflateMenu(R.menu.toolbar_menu_with_done_button);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.toolbar_done_button) {
                    // Same test as areManagersBusy: while a blocking login task, a user-data fetch
                    // or a profile update is pending, sending is refused with a toast.
                    if(mFirebaseLoginManager.isBusyWithBlockingTask() ||
                            mUserApiManager.isTaskInQueue(UserApiConstants.TASK_GET_USER_DATA) ||
                            mUserApiManager.isTaskInQueue(UserApiConstants.TASK_UPDATE_USER_PROFILE)) {
                        ToastFactory.makeText(AccountEditActivity.this,
                                getResources().getString(R.string.firebase_login_generic_busy_message),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A blank name fails here, shows its error under the name field and
                        // nothing is sent.
                        if(checkInputFields()) {
                            // The name goes to the login manager as typed, while the user API call
                            // below gets it trimmed.
                            mFirebaseLoginManager.changeUserName(mEditNameEditText.getText().toString());
                            updateProgressBarState();
                            // Bio and website are read even when their fields are hidden, so the
                            // values loaded by updateUserData are sent back unchanged.
                            mUserApiManager.updateUserProfile(
                                    mEditNameEditText.getText().toString().trim(),
                                    mEditWebsiteEditText.getText().toString().trim(),
                                    mEditBioEditText.getText().toString().trim(),
                                    mAvatarFileReadyToUpload ? mAvatarFile.getAbsolutePath() : "",
                                    null);
                        }
                    }
                }

                return true;
            }
        });

        mAvatar = findViewById(R.id.firebase_edit_user_avatar);
        mAvatarFile = new File(getFilesDir(), "DP24_user_account_avatar_file_to_upload.jpg");

        mEditNameEditText = findViewById(R.id.firebase_edit_user_name_edit_text);
        mEditNameLayout = findViewById(R.id.firebase_edit_user_name);

        mEditBioLayout = findViewById(R.id.firebase_edit_user_bio);
        mEditBioEditText = findViewById(R.id.firebase_edit_user_bio_edit_text);

        mEditWebsiteEditText = findViewById(R.id.firebase_edit_user_link_edit_text);
        mEditWebsiteLayout = findViewById(R.id.firebase_edit_user_link);

        // With this setting off, both optional fields are hidden but still filled and sent.
        if(!AccountUiSettings.displayEditBioAndWebsiteFields) {
            mEditBioLayout.setVisibility(View.GONE);
            mEditWebsiteLayout.setVisibility(View.GONE);
        }

        mEditNameEditText.setFilters(new InputFilter[] {MyTextUtils.getEmojiInputFilter()});
        mEditBioEditText.addTextChangedListener(new TextWatcher() {
            String oldText = null;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Each change is compared with the text just before it, so reloading the same
                // text on resume is no change.
                oldText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The hint reads as a label when the field has text and as an "add" prompt when it
                // is empty.
                if(s.length() > 0)
                    mEditBioLayout.setHint(getResources().getString(R.string.person_bio_hint));
                else
                    mEditBioLayout.setHint(getResources().getString(R.string.person_add_bio_hint));
            }

            @Override
            public void afterTextChanged(Editable s) {

                // setText in updateUserData also fires this during onCreate; the forced
                // hideApplyButton(true) there clears the button again.
                if(!s.toString().equals(oldText)) {
                    showApplyButton();
                }
            }
        });

        // Same pattern as the bio watcher: the hint follows whether the field is empty, and only a
        // real text change shows the done button.
        mEditWebsiteEditText.addTextChangedListener(new TextWatcher() {
            String oldText = null;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() > 0)
                    mEditWebsiteLayout.setHint(getResources().getString(R.string.person_link_hint));
                else
                    mEditWebsiteLayout.setHint(getResources().getString(R.string.person_add_link_hint));
            }

            @Override
            public void afterTextChanged(Editable s) {

                if(!s.toString().equals(oldText)) {
                    showApplyButton();
                }
            }
        });

        mProviderBlock = findViewById(R.id.firebase_user_provider_block);
        mProviderBlockSeparator = findViewById(R.id.firebase_edit_provider_password_block_separator);
        mConnectWithGoogleBlock = findViewById(R.id.firebase_connect_with_google_block);
        mLogOutBlock = findViewById(R.id.firebase_edit_log_out);
        mConnectWithGoogleSeparator = findViewById(R.id.firebase_connect_with_google_block_separator);
        mUserNameFromProvider = findViewById(R.id.firebase_edit_password_button_text_name);

        mUserProviderImageView = findViewById(R.id.firebase_user_provider_image);
        mFirebaseUserProviderArrow = findViewById(R.id.firebase_user_provider_arrow);

        mLogOutBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Log-out waits for any blocking login task to finish, otherwise the user only
                // gets a toast.
                if(mFirebaseLoginManager.isBusyWithBlockingTask()) {
                    ToastFactory.makeText(AccountEditActivity.this,
                            getResources().getString(R.string.firebase_login_generic_busy_message),
                            Toast.LENGTH_LONG).show();
                } else {
                    logOut();
                }
            }
        });

        mProgressBar = findViewById(R.id.firebase_edit_progress_bar);

        mLogOutAndDeleteBlock = findViewById(R.id.firebase_edit_delete_user_record);
        mLogOutAndDeleteBlockSeparator = findViewById(R.id.firebase_logout_block_separator);

        // Debug builds show the delete block, other builds hide it and its separator.
        if(Settings.DEBUG) {
            mLogOutAndDeleteBlock.setVisibility(View.VISIBLE);
            mLogOutAndDeleteBlockSeparator.setVisibility(View.VISIBLE);
            mLogOutAndDeleteBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mFirebaseLoginManager.isBusyWithBlockingTask()) {
                        ToastFactory.makeText(AccountEditActivity.this,
                                getResources().getString(R.string.firebase_login_generic_busy_message),
                                Toast.LENGTH_LONG).show();
                    } else {

                        ToastFactory.makeText(AccountEditActivity.this, "Not implemented", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            mLogOutAndDeleteBlock.setVisibility(View.GONE);
            mLogOutAndDeleteBlockSeparator.setVisibility(View.GONE);
        }

        mConnectWithGoogleBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mNotificationsBlock = findViewById(R.id.firebase_notifications_block);
        mNotificationsBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses plain startActivity, so this screen stays below the notifications screen.
                Intent intent = new Intent(AccountEditActivity.this, AccountNotificationsActivity.class);
                startActivity(intent);
            }
        });

        // The fields are filled first because their watchers show the done button on setText; the
        // forced hide then returns the screen to its unedited state.
        updateUserProvidersBlock();
        updateUserData();
        hideApplyButton(true);
        updateProgressBarState();

        mAvatar.setOnClickListener(mOnSelectAvatarListener);

        Analytics.trackOpenScreen(this, "kLDPAccountEditScreenName");
    }

    /**
     * Cancels queued user API tasks, then signs out of Firebase, the local user store and the
     * Facebook login before moving to the login screen; the Google sign-out is issued last.
     */
    private void logOut()
    {
        mUserApiManager.cancelPrimaryTasks();
        mFirebaseLoginManager.signOut();
        UserManager.logOut();
        LoginManager.getInstance().logOut();
        blockingStartActivity(LoginWithProvidersActivity.class);

        mFirebaseLoginManager.logOutFromGoogle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the inherited finishing flag is set, no listeners are registered and nothing is
        // refreshed.
        if(mIsFinishing)
            return;

        setFirebaseLoginEventListener(new FirebaseLoginManager.FirebaseEventListener() {
            @Override
            public void onFirebaseEvent(int eventType, Object... args) {
                // Every login event refreshes the progress bar before it is dispatched, so the bar
                // follows the manager's busy state.
                updateProgressBarState();
                onFirebaseLoginEvent(eventType, args);
            }
        });

        setUserApiManagerEventListener(new UserApiManager.OnUserApiTaskCompletedListener() {
            @Override
            public void onTaskSuccess(int taskCode, JSONObject result) {
                updateProgressBarState();
                // After a successful update the fields are reloaded from mUser and the button is
                // forced hidden, as the form now matches the saved data.
                if(taskCode == UserApiConstants.TASK_UPDATE_USER_PROFILE) {
                    updateUserData();
                    updateUserProvidersBlock();
                    hideApplyButton(true);
                }
                // The delete result is shown, then Firebase is signed out and the login screen
                // opened.
                if(taskCode == UserApiConstants.TASK_DELETE_USER) {
                    ToastFactory.makeText(AccountEditActivity.this, "[DEBUG] User deleted from server " +
                            result.toString(), Toast.LENGTH_LONG).show();

                    mFirebaseLoginManager.signOut();
                    blockingStartActivity(LoginWithProvidersActivity.class);
                }
            }

            @Override
            public void onTaskFailed(int taskCode, String errorMessage) {
                updateProgressBarState();

                // A failed restore shows the server message and also signs out of Google.
                if(taskCode == UserApiConstants.TASK_RESTORE_OLD_USER_DATA) {
                    ToastFactory.makeText(AccountEditActivity.this,
                            getString(R.string.failed_to_restore_old_user_data, errorMessage),
                            Toast.LENGTH_LONG).show();
                    mFirebaseLoginManager.logOutFromGoogle();
                }
                if(taskCode == UserApiConstants.TASK_UPDATE_USER_PROFILE) {
                    ToastFactory.makeText(AccountEditActivity.this,
                            getString(R.string.failed_to_update_user_profile, errorMessage),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Bio and website watchers see the same text on reload and stay quiet; the name watcher is
        // not attached yet, so this reload never counts as an edit.
        updateUserProvidersBlock();
        updateUserData();

        // Not forced: if an edit was flagged before the pause, the done button stays visible.
        hideApplyButton(false);
        updateProgressBarState();

        // Added here and removed in onPause, so the watcher is never attached twice.
        mEditNameEditText.addTextChangedListener(mEditNameTextWatcher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mEditNameEditText.removeTextChangedListener(mEditNameTextWatcher);
    }

    /**
     * Called from the listener set in onResume; failure events carry their message as a String in
     * args[0].
     */
    public void onFirebaseLoginEvent(int eventType, Object... args) {

        switch (eventType) {
            case FirebaseLoginConstants.EVENT_FIREBASE_ON_USER_SIGNED_IN_WITH_GOOGLE:
                updateUserData();
                updateUserProvidersBlock();
                updateProgressBarState();
                break;
            case FirebaseLoginConstants.EVENT_FIREBASE_ON_USER_FAILED_TO_SIGN_IN_WITH_CREDENTIALS:
                ToastFactory.makeText(this, (String) args[0], Toast.LENGTH_LONG).show();
                break;
            case FirebaseLoginConstants.EVENT_FIREBASE_UPDATE_PROFILE_FAILED:
                ToastFactory.makeText(this, (String) args[0], Toast.LENGTH_LONG).show();
                break;
            // Once Firebase reports the profile updated, the fields are reloaded and the screen
            // closes.
            case FirebaseLoginConstants.EVENT_FIREBASE_PROFILE_UPDATED:
                updateUserData();
                goBack();
                break;
            default:
        }
    }

    /**
     * Overwrites all three text fields from mUser; the avatar is reloaded only while no picked
     * file is waiting to upload, so a fresh pick is not replaced by the old URL.
     */
    private void updateUserData() {
        mUserNameFromProvider.setText(mFirebaseLoginManager.getUserNameFromProvider());
        mEditNameEditText.setText(mUser.getName());
        mEditWebsiteEditText.setText(mUser.getLink());
        mEditBioEditText.setText(mUser.getDescription());
        if(!mAvatarFileReadyToUpload) {
            setUserAvatarFromLocalData();
        }
    }

    private void setUserAvatarFromLocalData() {
        // Clearing the view first keeps the previous picture from showing while the URL loads.
        mAvatar.reset();
        mAvatar.setImageUrl(mUser.getAvatarUrl(), new OnImageSetListener() {
            @Override
            public void onImageSet(Bitmap bitmap) {
                setRoundedImageForAvatar(bitmap);
            }
        });
    }

    /**
     * Posts to the UI thread, so the view is changed there whichever thread calls this; the bitmap
     * is shown as a circle.
     */
    private void setRoundedImageForAvatar(final Bitmap bitmap) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAvatar.reset();
                mAvatar.setImageBitmap(ImageProcessingUtils.makeCircleBitmap(bitmap), true);
            }
        });
    }

    /**
     * Turns the picked URI into the upload file: deletes the old file, decodes the image, crops a
     * centred square, scales it into the size bounds, writes JPEG, shows a round preview and sets
     * the upload flag.
     */
    private void decodeBitmapPickedFromGallery() {
        FileOutputStream outAvatarFile = null;
        InputStream inputStreamFromUri = null;

        if(mPickedAvatarUriString == null) {
            return;
        }

        String errorMessage = getResources().getString(R.string.picked_image_failed_to_load);

        // If the old file can't be removed, the old avatar is shown again and nothing is written.
        if(mAvatarFile.exists()) {
            if(!mAvatarFile.delete()) {
                MyLog.e("[AccountFirebaseSignedInUserSubmenu] Failed to delete old avatar file: " + mAvatarFile);
                ToastFactory.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                setUserAvatarFromLocalData();
                return;
            }
        }

        // Starts true and is cleared only at the end of the success branch, so a
        // FileNotFoundException from opening either stream reaches the error handling after
        // finally.
        boolean errorOccurred = true;
        try {
            inputStreamFromUri = this.getContentResolver().openInputStream(Uri.parse(mPickedAvatarUriString));
            Bitmap source = BitmapFactory.decodeStream(inputStreamFromUri);

            if(source != null) {
                int newBitmapWidth = source.getWidth();
                int newBitmapHeight = source.getHeight();

                // Each side is clamped to 180–512; 800x600 becomes 512x512, and 100x300 becomes
                // 180x300.
                if(newBitmapWidth > MAX_AVATAR_SIZE) newBitmapWidth = MAX_AVATAR_SIZE;
                if(newBitmapHeight > MAX_AVATAR_SIZE) newBitmapHeight = MAX_AVATAR_SIZE;
                if(newBitmapWidth < MIN_AVATAR_SIZE) newBitmapWidth = MIN_AVATAR_SIZE;
                if(newBitmapHeight < MIN_AVATAR_SIZE) newBitmapHeight = MIN_AVATAR_SIZE;

                // Both sides end at the smaller one, so 180x300 becomes 180x180 and the output is
                // always square.
                if (newBitmapWidth > newBitmapHeight) {
                    newBitmapWidth = newBitmapHeight;
                }
                if (newBitmapHeight > newBitmapWidth) {
                    newBitmapHeight = newBitmapWidth;
                }

                Bitmap scaledBitmap = Bitmap.createBitmap(newBitmapWidth, newBitmapHeight, Bitmap.Config.ARGB_8888);
                Canvas scaledBitmapCanvas = new Canvas(scaledBitmap);
                // Filtering and anti-aliasing smooth the scaling done by drawBitmap below.
                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                paint.setAntiAlias(true);

                // centered square crop of the source image
                int croppedY = source.getWidth();
                if(croppedY > source.getHeight())
                    croppedY = source.getHeight();

                // croppedX first holds the square side, min(width, height); the value first put
                // into croppedY is overwritten below.
                int croppedX = source.getHeight();
                if(croppedX > source.getWidth())
                    croppedX = source.getWidth();

                // For 800x600 the side is 600, so croppedY = 0, croppedX = 100, giving the crop
                // rectangle (100, 0, 700, 600).
                croppedY = (source.getHeight() - croppedX)/2;
                croppedX = (source.getWidth() - croppedX)/2;

                Rect cropRect = new Rect(croppedX, croppedY, source.getWidth() - croppedX, source.getHeight() - croppedY);

                // Drawing the crop into the whole target rectangle scales it to the clamped size
                // in one step.
                scaledBitmapCanvas.drawBitmap(source, cropRect, new Rect(0,0, newBitmapWidth, newBitmapHeight), paint);

                outAvatarFile = new FileOutputStream(mAvatarFile);
                // JPEG at quality 90 goes straight into mAvatarFile; the stream is closed in
                // finally.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outAvatarFile);
                MyLog.d("Decoded local avatar. Setting bitmap to avatar view from path: " + mAvatarFile.getAbsolutePath());
                setRoundedImageForAvatar(scaledBitmap);
                errorOccurred = false;

            } else {
                MyLog.e("[AccountFirebaseSignedInUserSubmenu] Failed to decode image file: " + mPickedAvatarUriString);
                ToastFactory.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                // The file of an earlier pick was deleted above, so there is nothing to upload.
                mAvatarFileReadyToUpload = false;
                setUserAvatarFromLocalData();
                return;
            }
        } catch(FileNotFoundException e) {
            MyLog.e("Failed to save bitmap from uri " + mPickedAvatarUriString +
                    " to " + mAvatarFile.getAbsolutePath() + ". Error: " + e.toString());
        } finally {
            try {
                // Runs on every exit, including the early return for an undecodable image, so both
                // streams get closed.
                if (inputStreamFromUri != null) {
                    inputStreamFromUri.close();
                }
                if (outAvatarFile != null)
                    outAvatarFile.close();
            } catch (IOException e) {
                MyLog.e("Error while closing file streams in decodeBitmapPickedFromGallery: " + e.toString());
            }
        }
        // On error the old avatar comes back from its URL; on success the done button appears so
        // the new picture can be sent.
        if(errorOccurred) {
            ToastFactory.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            setUserAvatarFromLocalData();
        } else {
            showApplyButton();
        }
        // Only a fully written file marks the avatar for upload. A failed delete above leaves
        // this flag as it was, with the earlier file still in place.
        mAvatarFileReadyToUpload = !errorOccurred;
    }

    /**
     * Offers a chooser for ACTION_GET_CONTENT with the gallery ACTION_PICK as an extra option,
     * both limited to images; the result comes back under PICK_IMAGE_TASK.
     */
    private View.OnClickListener mOnSelectAvatarListener = new View.OnClickListener() {
        public void onClick(View view) {
            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");
            Intent pickIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(getIntent, "Select Image");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
            AccountEditActivity.this.startActivityForResult(chooserIntent, PICK_IMAGE_TASK);
        }
    };

    private TextWatcher mEditNameTextWatcher = new TextWatcher() {
        String oldText;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            oldText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit clears the blank-name error left by checkInputFields.
            mEditNameLayout.setError(null);
            mEditNameLayout.setErrorEnabled(false);

            if(!s.toString().equals(oldText)) {
                showApplyButton();
            }
        }
    };

    /**
     * Only the name is checked: it must not be empty after trimming, so "   " fails. Bio and
     * website are not checked.
     */
    private boolean checkInputFields() {
        boolean result = true;

        mEditNameLayout.setErrorEnabled(false);

        if (mEditNameEditText.getText().toString().trim().length() == 0) {
            result = false;
            mEditNameLayout.setErrorEnabled(true);
            mEditNameLayout.setError(getResources().getString(R.string.firebase_login_error_empty_string));
        }

        return result;
    }

    /**
     * Opens the password change screen; it is attached only when the password provider is linked.
     */
    private View.OnClickListener mOnProviderBlockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            blockingStartActivity(AccountChangePasswordActivity.class);
        }
    };

    /**
     * Reads the provider IDs from the login manager and sets the provider row: password wins over
     * Google, Google over Facebook. With no match, the icon and enabled state stay as they were
     * and only the click listener is removed.
     */
    private void updateUserProvidersBlock() {
        String[] userProviders = mFirebaseLoginManager.getUserProviderNamesArray();
        boolean isPasswordProviderConnected = false;
        boolean isGoogleProviderConnected = false;
        boolean isFacebookProviderConnected = false;

        // The Google block is hidden first, and no branch in this method shows it again.
        mConnectWithGoogleBlock.setVisibility(View.GONE);
        mConnectWithGoogleSeparator.setVisibility(View.GONE);

        for(String s : userProviders) {
            // Null entries are skipped; the strings compared are Firebase provider IDs.
            if(s == null)
                continue;

            if(s.equals("google.com")) {
                isGoogleProviderConnected = true;
            }
            if(s.equals("password")) {
                isPasswordProviderConnected = true;
            }
            if(s.equals("facebook.com")) {
                isFacebookProviderConnected = true;
            }
        }

        if(isGoogleProviderConnected) {
            mConnectWithGoogleSeparator.setVisibility(View.GONE);
            mConnectWithGoogleBlock.setVisibility(View.GONE);
        }

        if(isPasswordProviderConnected) {
            // Only the password provider makes the row lead somewhere; for Google or Facebook it
            // is also disabled below and its arrow hidden.
            mProviderBlock.setOnClickListener(mOnProviderBlockClickListener);
        } else {
            mProviderBlock.setOnClickListener(null);
        }

        if(isPasswordProviderConnected) {
            mUserProviderImageView.setImageResource(R.drawable.ic_mail_outline_white_24dp);
            mProviderBlock.setClickable(true);
            mProviderBlock.setEnabled(true);
            mFirebaseUserProviderArrow.setVisibility(View.VISIBLE);
        } else if(isGoogleProviderConnected) {
            mUserProviderImageView.setImageResource(R.drawable.google_button_glyph);
            mProviderBlock.setClickable(false);
            mProviderBlock.setEnabled(false);
            mFirebaseUserProviderArrow.setVisibility(View.GONE);
        } else if(isFacebookProviderConnected) {
            mUserProviderImageView.setImageResource(R.drawable.facebook_button_glyph);
            mProviderBlock.setClickable(false);
            mProviderBlock.setEnabled(false);
            mFirebaseUserProviderArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the form as edited along with showing the button; the flag lasts until hideApplyButton
     * clears it.
     */
    private void showApplyButton() {
        mToolbar.getMenu().findItem(R.id.toolbar_done_button).setVisible(true);
        mIsUserInputChanged = true;
    }

    /**
     * forceHide hides regardless; otherwise the button is hidden only when no edit is flagged.
     */
    private void hideApplyButton(boolean forceHide) {
        if(forceHide || !mIsUserInputChanged) {
            mIsUserInputChanged = false;
            mToolbar.getMenu().findItem(R.id.toolbar_done_button).setVisible(false);
        }
    }

    /**
     * The bar is shown exactly while areManagersBusy is true; it is called around each action and
     * event, not on a timer.
     */
    protected void updateProgressBarState() {
        if(areManagersBusy()) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private boolean areManagersBusy() {
        // Busy means a blocking login task, or a user-data fetch or a profile update still queued
        // in the user API manager.
        return mFirebaseLoginManager.isBusyWithBlockingTask() ||
                mUserApiManager.isTaskInQueue(UserApiConstants.TASK_GET_USER_DATA) ||
                mUserApiManager.isTaskInQueue(UserApiConstants.TASK_UPDATE_USER_PROFILE);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        if(reqCode == PICK_IMAGE_TASK) {
            // A cancelled pick or one without a URI is ignored, and the current avatar stays.
            if (resultCode == RESULT_OK && data.getData() != null) {
                MyLog.d("[AccountFirebaseSignedInUserSubmenu] picked image: " + data.getData().toString());
                mPickedAvatarUriString = data.getData().toString();
                decodeBitmapPickedFromGallery();
            }
        } else if(reqCode == GoogleApiManager.RC_SIGN_IN) {
            // Google sign-in results are handled here and not passed to the base class; a failure
            // is logged, shown and tracked with its status text.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                result.getSignInAccount().getId();
            } else {
                MyLog.e("Google sign in failed: " + result.getStatus().toString());
                ToastFactory.makeText(this, "Google sign in failed: " + result.getStatus().toString(), Toast.LENGTH_LONG).show();

                String signInFailReason = "Error: " + result.getStatus().toString();

                Analytics.trackUserLoginFailed("Google", signInFailReason);
            }
            MyLog.d("Activity result with requestCode: " + reqCode + " and resultCode: " + resultCode + " was handled by google api");
        } else {
            // Every other request code is passed on to the base activity.
            super.onActivityResult(reqCode, resultCode, data);
        }
    }

    private void startLoginWithGoogle() {
        // The Application must implement GoogleApiManagerContainer; signIn returns false when a
        // sign-in is already running, which is shown as a toast, and its result arrives in
        // onActivityResult under RC_SIGN_IN.
        boolean result = ((GoogleApiManagerContainer)(getApplication())).getGoogleApiManager().signIn(this, GoogleApiManager.RC_SIGN_IN);

        if (!result) {
            ToastFactory.makeText(this,
                    getResources().getString(R.string.firebase_login_already_in_progress),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Back uses the same path as the toolbar arrow.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        // Goes to the account screen class held in the base class's static field, not a plain
        // finish.
        blockingStartActivity(FirebaseBaseActivity.mAccountActivityClass);
    }
}

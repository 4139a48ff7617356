/*
 * Tests the login, sign-up, password, notification and account screens under Robolectric. Each
 * test sets field text, clicks buttons or runs toolbar menu items, then reads field errors,
 * toasts, started activities and FirebaseAuth log lines. The servers from TestServers start once
 * for the whole class. setUp signs out of FirebaseAuth and UserManager before each test, so every
 * test starts as a guest. logInWithGoogle creates logged-in users by writing a User to Realm and
 * calling UserManager.logIn. Asynchronous work is flushed with idle on the main looper, or waited
 * for with TestServers.await on the user API manager's task queue.
 */
package com.calrozo.LoginUi;

import static com.calrozo.rhythms.Screens.ScreenTests.importBundledCatalogue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.BaseActivities.LoginBaseActivity;
import com.calrozo.EditAccountUi.AccountChangePasswordActivity;
import com.calrozo.EditAccountUi.AccountEditActivity;
import com.calrozo.EditAccountUi.AccountNotificationsActivity;
import com.calrozo.RhythmsStatistics.UserStatistic;
import com.calrozo.rhythms.Application.MainApplication;
import com.calrozo.rhythms.Screens.UserAccount.RhythmsAccountActivity;
import com.calrozo.stubservers.StubServers;
import com.calrozo.stubservers.TestServers;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.tordevio.rhythmsuser.User;
import com.tordevio.rhythmsuser.UserFcmTokenManager;
import com.tordevio.rhythmsuser.UserManager;

import io.realm.Realm;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The login and account screens against the Firebase Auth stand-in, whose accounts outlive a test,
 * and the user API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LoginAndAccountTest {
    /**
     * Fetched again in each setUp; nextStarted reads the activities this application has started.
     */
    private MainApplication mApp;
    private FirebaseAuth mAuth;

    private static StubServers sServers;

    @BeforeClass
    public static void startServers() throws Exception {
        sServers = TestServers.start();
    }

    @AfterClass
    public static void stopServers() {
        TestServers.stop(sServers);
    }

    @Before
    public void setUp() {
        mApp = (MainApplication) RuntimeEnvironment.getApplication();
        mAuth = FirebaseAuth.getInstance();
        // Signing out of FirebaseAuth and logging out of UserManager clears both records of a
        // logged-in user, which are kept apart.
        mAuth.signOut();
        UserManager.logOut();
    }

    @Test
    public void loginMenuOpensProvidersForAGuestAndTheAccountForALoggedInUser() {
        // A bare Activity only acts as the caller of showLoginMenu; the chosen screen is read from
        // the application's queue of started activities.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        LoginBaseActivity.showLoginMenu(from, mApp.getFirebaseLoginManager());
        assertEquals(LoginWithProvidersActivity.class.getName(), nextStarted());

        logInWithGoogle("router");
        LoginBaseActivity.showLoginMenu(from, mApp.getFirebaseLoginManager());
        assertEquals(RhythmsAccountActivity.class.getName(), nextStarted());

        // Still the account while a name change is being sent.
        mApp.getFirebaseLoginManager().changeUserName("Renamed router");
        LoginBaseActivity.showLoginMenu(from, mApp.getFirebaseLoginManager());
        assertEquals(RhythmsAccountActivity.class.getName(), nextStarted());
    }

    @Test
    public void signUpCreatesTheAccountAndSendsTheVerificationMail() {
        LoginSignUpWithEmailActivity screen = Robolectric.buildActivity(LoginSignUpWithEmailActivity.class).setup().get();
        // Only the password is filled in, so the empty email is the check that fails.
        setText(screen, R.id.firebase_sign_up_enter_password, "secret1");
        screen.findViewById(R.id.firebase_sign_up_button).performClick();
        idle();
        assertEquals("This field must not be empty", error(screen, R.id.firebase_sign_up_enter_email_layout));
        // An empty FirebaseAuth log shows that no request was made for the empty email.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAuth").isEmpty());
        assertNull(mAuth.getCurrentUser());

        setText(screen, R.id.firebase_sign_up_enter_email, "new.player@mail.example");
        // Now the email is valid and "short" is rejected, so only the password layout shows an
        // error and the email error is cleared.
        setText(screen, R.id.firebase_sign_up_enter_password, "short");
        screen.findViewById(R.id.firebase_sign_up_button).performClick();
        idle();
        assertEquals("The password is too weak", error(screen, R.id.firebase_sign_up_enter_password_layout));
        assertNull(error(screen, R.id.firebase_sign_up_enter_email_layout));

        setText(screen, R.id.firebase_sign_up_enter_password, "secret1");
        screen.findViewById(R.id.firebase_sign_up_button).performClick();
        idle();
        assertEquals("new.player@mail.example", mAuth.getCurrentUser().getEmail());
        // mailed looks for the verification e-mail to this address among the FirebaseAuth log
        // messages.
        assertTrue(mailed("verification", "new.player@mail.example"));
        assertEquals(LoginSignInWithEmailActivity.class.getName(), nextStarted());
    }

    @Test
    public void signInShowsAWrongPasswordAndTakesAVerifiedUserToTheServerSync() throws Exception {
        // Creates, verifies and then signs out the account, so the sign-in screen opens as a guest
        // with a verified account.
        mAuth.createUserWithEmailAndPassword("verified@mail.example", "secret1");
        verifyEmail(mAuth.getCurrentUser());
        mAuth.signOut();
        LoginSignInWithEmailActivity screen = Robolectric.buildActivity(LoginSignInWithEmailActivity.class).setup().get();
        setText(screen, R.id.firebase_sign_in_enter_email, "verified@mail.example");

        setText(screen, R.id.firebase_sign_in_enter_password, "secret2");
        screen.findViewById(R.id.firebase_sign_in_button).performClick();
        idle();
        assertEquals("Wrong password", error(screen, R.id.firebase_sign_in_enter_password_layout));
        // A wrong password must start no activity at all.
        assertNull(shadowOf(mApp).getNextStartedActivity());

        setText(screen, R.id.firebase_sign_in_enter_password, "secret1");
        screen.findViewById(R.id.firebase_sign_in_button).performClick();
        idle();
        assertEquals(LoginToServerWithFirebaseActivity.class.getName(), nextStarted());
    }

    @Test
    public void restorePasswordSendsTheMailAndReturnsToSignInWithTheAddress() {
        mAuth.createUserWithEmailAndPassword("forgetful@mail.example", "secret1");
        mAuth.signOut();
        // A sign-up mail went out earlier too, and no sign-in screen has opened since.
        mApp.getFirebaseLoginManager().alterSignUpEmailSentFlag(true);
        LoginRestorePasswordActivity screen = Robolectric.buildActivity(LoginRestorePasswordActivity.class).setup().get();
        setText(screen, R.id.firebase_forgot_password_enter_email, "forgetful@mail.example");
        screen.findViewById(R.id.firebase_reset_password_button).performClick();
        idle();

        assertTrue(mailed("password reset", "forgetful@mail.example"));
        // The started intent is reused to build the sign-in screen, so the typed address has to
        // travel inside that intent.
        Intent signIn = shadowOf(mApp).getNextStartedActivity();
        assertEquals(LoginSignInWithEmailActivity.class.getName(), signIn.getComponent().getClassName());
        Activity signInScreen = Robolectric.buildActivity(LoginSignInWithEmailActivity.class, signIn).setup().get();
        assertEquals("forgetful@mail.example", text(signInScreen, R.id.firebase_sign_in_enter_email));
        // The sign-in screen built from that intent must stay open, with the sign-up flag set
        // earlier.
        assertFalse(signInScreen.isFinishing());
    }

    @Test
    public void changePasswordNeedsTheRightOldPassword() {
        // Creating the account also signs it in, so the change-password screen opens with a
        // current user.
        mAuth.createUserWithEmailAndPassword("changer@mail.example", "secret1");
        AccountChangePasswordActivity screen = Robolectric.buildActivity(AccountChangePasswordActivity.class).setup().get();
        setText(screen, R.id.firebase_change_password_old_password_text, "guess12");
        setText(screen, R.id.firebase_change_password_new_password_text, "secret2");
        setText(screen, R.id.firebase_change_password_new_password_again_text, "secret2");
        // done runs the toolbar's done item and idles the looper, so the old-password check
        // completes before the assertions.
        done(screen, R.id.firebase_change_password_toolbar);
        assertEquals("Wrong password", error(screen, R.id.firebase_change_password_old_password_layout));
        // Signing in with the new password must fail, which shows that the password was not
        // changed.
        assertFalse(mAuth.signInWithEmailAndPassword("changer@mail.example", "secret2").isSuccessful());

        setText(screen, R.id.firebase_change_password_old_password_text, "secret1");
        done(screen, R.id.firebase_change_password_toolbar);
        assertEquals("Your password has been changed", ShadowToast.getTextOfLatestToast());
        assertTrue(mAuth.signInWithEmailAndPassword("changer@mail.example", "secret2").isSuccessful());
    }

    @Test
    public void switchingEmailNewsOnSendsE1ToTheServer() throws Exception {
        logInWithGoogle("news");
        // Loads the user data and waits until that task has left the queue, so E1 is read from the
        // loaded user.
        mApp.getUserApiManager().getUserData(null, null, null, null, null);
        TestServers.await(() -> !mApp.getUserApiManager().isTaskInQueue(1));
        assertFalse(UserManager.getCurrentUser().getNotificationByName("E1"));

        // The switch is flipped and then confirmed through the toolbar's done item, and the test
        // waits for the resulting task before reading E1 again.
        AccountNotificationsActivity screen = Robolectric.buildActivity(AccountNotificationsActivity.class).setup().get();
        screen.findViewById(R.id.subscribe_to_email_switch).performClick();
        done(screen, R.id.firebase_notifications_toolbar);
        TestServers.await(() -> !mApp.getUserApiManager().isTaskInQueue(12));
        assertTrue(UserManager.getCurrentUser().getNotificationByName("E1"));
    }

    @Test
    public void openAccountScreenShowsTheNameOfAProfileUpdate() throws Exception {
        logInWithGoogle("renamer");
        mApp.getUserApiManager().getUserData(null, null, null, null, null);
        TestServers.await(() -> !mApp.getUserApiManager().isTaskInQueue(1));
        // Set before the screen is built, so that opening it starts no refresh of its own.
        RhythmsAccountActivity.haveToUpdateUserDataFromServer = false;
        Activity account = Robolectric.buildActivity(RhythmsAccountActivity.class).setup().get();

        // The update is sent while the account screen is already open, so the name check shows
        // that the open screen picks up the change without being rebuilt.
        mApp.getUserApiManager().updateUserProfile("Renamed player", "", "", "", null);
        TestServers.await(() -> !mApp.getUserApiManager().isTaskInQueue(9));

        assertEquals("Renamed player", text(account, R.id.firebase_signed_in_user_name));
    }

    @Test
    public void logOutClearsTheUserAndOpensTheProviders() {
        logInWithGoogle("leaver");
        AccountEditActivity screen = Robolectric.buildActivity(AccountEditActivity.class).setup().get();
        // After idling, UserManager and FirebaseAuth must both be empty and the providers screen
        // must have been started.
        screen.findViewById(R.id.firebase_edit_log_out).performClick();
        idle();

        assertFalse(UserManager.isLoggedIn());
        assertNull(mAuth.getCurrentUser());
        assertEquals(LoginWithProvidersActivity.class.getName(), nextStarted());
    }

    @Test
    public void accountScreenShowsTheStatisticsCachedFromTheServer() {
        // The catalogue supplies the lesson names: from the assertions below, id 125 is "First
        // Beat" and id 126 is "Rock Basics".
        importBundledCatalogue();
        String userId = logInWithGoogle("stats");
        // Worked numbers: totalTime 3725000 ms is 3725 s, shown as 1h 2m 5s, and weekTime 600000
        // ms is shown as 0h 10m 0s.
        new UserStatistic(mApp, "{dailyStatistics: [], timeStatistics: {dayTime: 65000, weekTime: 600000, totalTime: 3725000},"
                + " totalStatistics: {totalPoints: 120, totalStepGamesCount: 3, totalLiveGamesCount: 1},"
                + " topLessonsByPoints: [{lessonId: 126, points: 80}], topLessonsByGamesCount: [{lessonId: 125, gamesCount: 7}]}");
        // Already synced this session, so the screen asks the server for nothing.
        RhythmsAccountActivity.haveToUpdateUserDataFromServer = false;
        // Records the cached FCM token as already synced for this user before the screen opens.
        UserFcmTokenManager.saveSyncedWithServerToken(UserFcmTokenManager.getCachedFcmToken(), userId);

        Activity screen = Robolectric.buildActivity(RhythmsAccountActivity.class).setup().get();
        // The name comes from logInWithGoogle: "Player " followed by the token.
        assertEquals("Player stats", text(screen, R.id.firebase_signed_in_user_name));
        assertEquals("1h 2m 5s", text(screen, R.id.user_account_stats_total_time));
        assertEquals("0h 10m 0s", text(screen, R.id.user_account_stats_weekly_time));
        assertEquals("120", text(screen, R.id.user_account_stats_total_points));
        assertEquals("First Beat", text(screen.findViewById(R.id.user_account_stats_top_by_tries_item_1), R.id.user_account_stats_top_by_tires_name));
        assertEquals("7", text(screen.findViewById(R.id.user_account_stats_top_by_tries_item_1), R.id.user_account_stats_top_by_tires_count));
        assertEquals("Rock Basics", text(screen.findViewById(R.id.user_account_stats_top_progress_item_1), R.id.user_account_stats_top_progress_item_name));
    }

    /** Signs in to the stand-in with a Google token and logs in to the app, as the server sync does. */
    private String logInWithGoogle(String token) {
        // The token also names the user and its e-mail below, so each test gets a user of its own.
        mAuth.signInWithCredential(GoogleAuthProvider.getCredential(token, null));
        String userId = mAuth.getCurrentUser().getUid();
        User user = new User();
        user.setId(userId);
        user.setName("Player " + token);
        user.setEmail(token + "@mail.example");
        // The user is written in its own committed transaction and the Realm instance is closed
        // before its id is passed to UserManager.logIn.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
        realm.close();
        UserManager.logIn(userId);
        return userId;
    }

    /** The user opens the link of the verification mail; the stand-in leaves that to the mail provider. */
    private static void verifyEmail(FirebaseUser user) throws Exception {
        // Sets the private field by reflection; getDeclaredField throws if FirebaseUser has no
        // field of that name, which fails the test.
        Field verified = FirebaseUser.class.getDeclaredField("mIsEmailVerified");
        verified.setAccessible(true);
        verified.setBoolean(user, true);
    }

    private static boolean mailed(String kind, String email) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAuth")) {
            if (item.msg.contains(kind + " e-mail to " + email)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the done item of the toolbar menu as a tap would, then idles the main looper so that
     * the work it posts runs.
     */
    private static void done(Activity screen, int toolbarId) {
        ((Toolbar) screen.findViewById(toolbarId)).getMenu().performIdentifierAction(R.id.toolbar_done_button, 0);
        idle();
    }

    /**
     * Runs only what is queued on the main looper; work on other threads is not waited for.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started activity from the application's queue; it throws if nothing was
     * started, which fails the test.
     */
    private String nextStarted() {
        return shadowOf(mApp).getNextStartedActivity().getComponent().getClassName();
    }

    private static void setText(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Overload for views inside a row, such as the top-lessons items.
     */
    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the layout shows no error, so assertNull can check that a field's error
     * was cleared.
     */
    private static String error(Activity screen, int id) {
        CharSequence error = ((TextInputLayout) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}

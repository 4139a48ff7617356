// Stand-in for Firebase Auth (sign-in service): a plain in-memory account store for the life of
// the process; no provider is reached. createUserWithEmailAndPassword adds an account and signs
// it in, signInWithEmailAndPassword checks the password, fetchSignInMethodsForEmail answers from
// the store, and a Google or Facebook credential signs in the account keyed by its token (created
// on first use, with the e-mail counted as verified). Password accounts stay unverified: the
// verification link is the mail provider's part. E-mails (verification, password reset) are
// recorded and logged, not sent. Failures are the FirebaseAuthException types; every Task calls
// its listeners on the main looper.
package com.google.firebase.auth;

import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Any non-empty Google or Facebook token signs in, since nothing checks it with the provider as
 * the real service does; two different tokens from one person give two separate accounts.
 */
public class FirebaseAuth {
    private static final String TAG = "FirebaseAuth";
    private static final int MIN_PASSWORD_LENGTH = 6;

    private static FirebaseAuth sInstance;

    // password accounts by e-mail, provider accounts by "provider:token"
    private final Map<String, FirebaseUser> mAccounts = new HashMap<>();
    private final List<String> mSentEmails = new ArrayList<>();
    private FirebaseUser mCurrentUser;

    /**
     * Needs no FirebaseApp here, whereas the real getInstance throws IllegalStateException when
     * the default app is not initialized.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public void signOut() {
        mCurrentUser = null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        try {
            checkEmail(email);
            checkPassword(password);
            if (mAccounts.containsKey(email)) {
                // The real service raises FirebaseAuthUserCollisionException for this code; here
                // it is the plain base type, so a catch on that subclass never matches.
                throw new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account.");
            }
            FirebaseUser user = new FirebaseUser(this, email, false, "password");
            user.mPassword = password;
            mAccounts.put(email, user);
            return signIn(user);
        } catch (FirebaseAuthException e) {
            return new Task<>(null, e);
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        try {
            return signIn(findPasswordAccount(email, password));
        } catch (FirebaseAuthException e) {
            return new Task<>(null, e);
        }
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.mProvider.equals("password")) {
            return signInWithEmailAndPassword(credential.mKey, credential.mPassword);
        }
        if (credential.mKey == null || credential.mKey.isEmpty()) {
            return new Task<>(null, new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The " + credential.mProvider + " credential carries no token."));
        }
        String key = credential.mProvider + ":" + credential.mKey;
        FirebaseUser user = mAccounts.get(key);
        if (user == null) {
            // The new account has no e-mail, unlike the real one, which takes the e-mail from the
            // provider's profile.
            user = new FirebaseUser(this, null, true, credential.mProvider);
            mAccounts.put(key, user);
        }
        return signIn(user);
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        try {
            checkEmail(email);
        } catch (FirebaseAuthException e) {
            return new Task<>(null, e);
        }
        FirebaseUser user = mAccounts.get(email);
        final List<String> methods = user == null ? new ArrayList<>() : new ArrayList<>(user.mProviders);
        return new Task<>(() -> methods, null);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        try {
            checkEmail(email);
            if (!mAccounts.containsKey(email)) {
                throw new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                        "There is no user record corresponding to this identifier.");
            }
        } catch (FirebaseAuthException e) {
            return new Task<>(null, e);
        }
        recordEmail("password reset", email);
        return new Task<>(null, null);
    }

    void recordEmail(String kind, String email) {
        mSentEmails.add(kind + ": " + email);
        Log.i(TAG, "Stand-in: " + kind + " e-mail to " + email + " recorded, not sent");
    }

    FirebaseUser findAccount(AuthCredential credential) throws FirebaseAuthException {
        if (credential.mProvider.equals("password")) {
            return findPasswordAccount(credential.mKey, credential.mPassword);
        }
        FirebaseUser user = mAccounts.get(credential.mProvider + ":" + credential.mKey);
        if (user == null) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The " + credential.mProvider + " credential belongs to no account.");
        }
        return user;
    }

    private FirebaseUser findPasswordAccount(String email, String password) throws FirebaseAuthException {
        checkEmail(email);
        FirebaseUser user = mAccounts.get(email);
        if (user == null) {
            throw new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier.");
        }
        if (user.mPassword == null || !user.mPassword.equals(password)) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password.");
        }
        return user;
    }

    static void checkPassword(String password) throws FirebaseAuthException {
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            throw new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. Password should be at least 6 characters.");
        }
    }

    private static void checkEmail(String email) throws FirebaseAuthException {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                    "The email address is badly formatted.");
        }
    }

    private Task<AuthResult> signIn(final FirebaseUser user) {
        mCurrentUser = user;
        return new Task<>(() -> user, null);
    }
}

/*
 * Manages this app's account with its own authentication server: creating an account, logging in
 * with a stored password or an ID token, and registering the Firebase messaging token. One shared
 * instance holds the current token, its creation time, the last login time and weak references to
 * the caller's activity and callbacks, while the user id, encrypted password, IV and flags live in
 * the default SharedPreferences. Sign-up reuses a stored id and password, or asks the server for
 * an initial password, re-encrypts it locally and signs up with it. Login picks a password or a
 * token request from the token's age, falls back to a password login when the server reports the
 * token expired or empty, and then sends the push token if it is not yet marked as sent.
 * Authentication failures show a dialog that cannot be dismissed and that restarts at the start
 * screen.
 */
package jp.co.obroto.hwsearch.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.obroto.hwsearch.StartActivity;
import jp.co.obroto.hwsearch.data.Constants;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.SharedPreferencesKeyType;
import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.model.PwAuthApiResult;
import jp.co.obroto.hwsearch.model.PwAuthLogInApiRequest;
import jp.co.obroto.hwsearch.model.PwAuthSignUpApiRequest;
import jp.co.obroto.hwsearch.model.PwInitApiRequest;
import jp.co.obroto.hwsearch.model.PwInitApiResult;
import jp.co.obroto.hwsearch.model.TokenAuthApiResult;
import jp.co.obroto.hwsearch.model.TokenAuthLogInApiRequest;
import jp.co.obroto.hwsearch.model.TokenAuthUserPushKeyApiRequest;
import jp.co.obroto.hwsearch.server.ApiCallback;
import jp.co.obroto.hwsearch.server.ApiCallbackInterface;
import jp.co.obroto.hwsearch.server.Apis;

/**
 * Requests are enqueued asynchronously; each response is handled in a lambda kept in a delegate
 * field, and that field is set to null once the lambda finishes.
 */
public class HwAuthManager {

    /**
     * Created when the class loads, so every caller of getInstance shares the same token, flags
     * and callback references.
     */
    private static final HwAuthManager ourInstance = new HwAuthManager();

    /**
     * Passed as the application identifier argument of every server request made here.
     */
    private static final String APP_ID = "jp.co.obroto.hwsearch";

    public static HwAuthManager getInstance() {
        return ourInstance;
    }

    private HwAuthManager() {}

    /**
     * Set to true by updateFirstLoginInfo after a successful login or sign-up; readable by other
     * classes.
     */
    public boolean isFirstLoginFinished = false;
    /**
     * Set to true at the start of logIn and loginWithPwToRenewTokenAndContinue, and set back to
     * false when a reply is handled or the user id is missing.
     */
    public boolean isLoggingIn = false;

    /**
     * Each delegate holds the response handler of the request currently in flight for its
     * endpoint; a second call before the reply replaces the field with the new handler.
     */
    private ApiCallbackInterface<TokenAuthApiResult> tokenLogInDelegate;
    private ApiCallbackInterface<PwAuthApiResult> pwLogInDelegate;
    private ApiCallbackInterface<TokenAuthApiResult> tokenUserPushKeyDelegate;
    private ApiCallbackInterface<PwAuthApiResult> signUpDelegate;
    private ApiCallbackInterface<PwInitApiResult> ipwDelegate;

    /**
     * Weak, so this process-wide instance does not keep an activity or a caller's callback alive;
     * a caller must hold its own strong reference to a callback, or the reply may find the
     * reference cleared and report nothing.
     */
    private WeakReference<LogInCallback> mLogInCallbackRef;
    private WeakReference<Activity> mActivityRef;
    private WeakReference<SignUpCallback> mSignUpCallbackRef;
    /**
     * Empty until a login or sign-up reply carries a token; an empty value makes logIn take the
     * password or renewal path.
     */
    private String idToken = "";
    /**
     * Sent in every login request; stays empty until sendPushKeyToServer or
     * sendCurrentPushKeyIfNeeded stores a key.
     */
    private String pushKey = "";
    /**
     * Counts restart dialogs shown by handlePwAuthError; it is reset only when the user accepts
     * the initialisation dialog.
     */
    private int passwordAuthErrorCount = 0;
    /**
     * Guards signUp against a second concurrent run; every exit path of the sign-up chain sets it
     * back to false.
     */
    private boolean isInSignUpProcess = false;
    /**
     * Compared with the current time in shouldLoginWhenBecomingForeground; null means no
     * successful login yet.
     */
    private Date lastLoginDate = null;
    /**
     * Set only by keepIdToken and read by isIdTokenAboutToBeExpired to measure the token's age.
     */
    private Date idTokenCreatedDate = null;

    /**
     * Encrypts value with AES-CBC and returns it as Base64 without line breaks; returns null on
     * any exception, so callers check the result with TextUtils.isEmpty.
     */
    public static String encrypt(String keyString, String ivString, String value) {
        try {
            // The key string's bytes are used directly as the AES key, so their length must be 16,
            // 24 or 32 bytes; any other length makes cipher.init throw, and the method returns
            // null.
            SecretKey key = new SecretKeySpec(keyString.getBytes(), "AES");
            // ivString is Base64 text; CBC needs the decoded IV to be exactly 16 bytes, which
            // savePwEncryptedWithNewIV produces.
            byte[] ivByte = Base64.decode(ivString, Base64.NO_WRAP);
            IvParameterSpec iv = new IvParameterSpec(ivByte);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);

            return new String(Base64.encode(cipher.doFinal(value.getBytes()), Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inverse of encrypt: Base64-decodes value, decrypts it with the same key and IV rules, and
     * returns null if decoding, padding or key checks fail.
     */
    public static String decrypt(String keyString, String ivString, String value) {
        try {
            SecretKey key = new SecretKeySpec(keyString.getBytes(), "AES");
            byte[] ivByte = Base64.decode(ivString, Base64.NO_WRAP);
            IvParameterSpec iv = new IvParameterSpec(ivByte);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            // The plaintext is read as UTF-8, and every U+0008 and U+0010 character is removed
            // from it before it is returned.
            return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8).replaceAll("[\\x08\\x10]", "");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Told the final TaskResult of logIn or of the renewal login; it is held only weakly.
     */
    public interface LogInCallback {
        void didFinishLogIn(TaskResult result);
    }

    /**
     * Told the final TaskResult of the sign-up chain, including maintenance and network outcomes.
     */
    public interface SignUpCallback {
        void didFinishSignUp(TaskResult result);
    }

    /**
     * Returns true when no login has succeeded yet or the last one is at least an hour old. For
     * example, a login 59 minutes ago gives 3540 seconds, under 3600, so it returns false; 61
     * minutes gives 3660, so it returns true.
     */
    public boolean shouldLoginWhenBecomingForeground() {
        if (lastLoginDate == null) { return true; }
        Date now = new Date();
        long diffInMillis = now.getTime() - lastLoginDate.getTime();
        // toSeconds truncates, so 3599.9 seconds counts as 3599; a clock set back in time gives a
        // negative difference and therefore false.
        long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMillis);
        if (diffInSeconds < 3600) {
            return false;
        }
        return true;
    }

    /**
     * Treats the token as stale 45 minutes (2700 seconds) after keepIdToken stored it. For
     * example, 50 minutes gives 3000 seconds, which is not under 2700, so logIn renews it through
     * the password path when a password is stored.
     */
    public boolean isIdTokenAboutToBeExpired() {
        if (idTokenCreatedDate == null) { return true; }
        Date now = new Date();
        long diffInMillis = now.getTime() - idTokenCreatedDate.getTime();
        long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMillis);
        if (diffInSeconds < 45 * 60) {
            return false;
        }
        return true;
    }

    /**
     * The flag defaults to false and is set true only after a sign-up reply that carries a token;
     * it decides which stored id uid() returns.
     */
    public boolean isHwAuthEnabled() {
        Context context = HWApplication.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(SharedPreferencesKeyType.IS_HW_AUTH_ENABLED.keyString(), false);
    }

    /**
     * Reads UID when this server's auth is enabled, otherwise FIREBASE_UID; returns null when the
     * chosen key is absent, which logIn turns into an ERROR result.
     */
    public String uid() {
        Context context = HWApplication.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String uidValue;
        if (this.isHwAuthEnabled()) {
            uidValue = sharedPreferences.getString(SharedPreferencesKeyType.UID.keyString(), null);
        } else {
            uidValue = sharedPreferences.getString(SharedPreferencesKeyType.FIREBASE_UID.keyString(), null);
        }
        return uidValue;
    }

    public String password() {
        return this.getLocalPw();
    }

    /**
     * Prepares a fresh sign-up: disables the auth flag, then moves the Firebase id to
     * FIREBASE_UID_OLD and removes FIREBASE_UID, so uid() returns null until sign-up enables the
     * flag again. UID and the stored password are kept.
     */
    public void initLocalDataForHwAuthReSignUp() {
        Context context = HWApplication.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(SharedPreferencesKeyType.IS_HW_AUTH_ENABLED.keyString(), false).commit();
        String firebaseUid = sharedPreferences.getString(SharedPreferencesKeyType.FIREBASE_UID.keyString(), null);
        if (!TextUtils.isEmpty(firebaseUid)) {
            // The copy is written before the removal, so the old id is kept even if the second
            // write does not happen.
            sharedPreferences.edit().putString(SharedPreferencesKeyType.FIREBASE_UID_OLD.keyString(), firebaseUid).commit();
            sharedPreferences.edit().remove(SharedPreferencesKeyType.FIREBASE_UID.keyString()).commit();
        }
    }

    public String idToken() {
        return idToken;
    }

    /**
     * Null is ignored, so an earlier activity reference stays in place.
     */
    public void setActivityReference(Activity activity) {
        if (activity == null) { return; }
        mActivityRef = new WeakReference<>(activity);
    }

    /**
     * Shows a blocking dialog for a password authentication failure. It uses the given activity
     * and stores it, or falls back to the stored reference; nothing is shown or counted when no
     * activity is available or its window is not on screen.
     */
    public void handlePwAuthError(Activity activity, final TaskResult result) {
        if (activity == null) {
            if (mActivityRef == null) { return; }
            activity = mActivityRef.get();
        } else {
            mActivityRef = new WeakReference<>(activity);
        }
        if (activity == null) { return; }
        if (!activity.getWindow().getDecorView().isShown()) { return; }

        // The first three calls show the restart dialog and count up (0, 1, 2 become 3); the
        // fourth call sees 3 and shows the initialisation dialog instead.
        if (passwordAuthErrorCount >= 3) {
            new AlertDialog.Builder(activity)
                    .setTitle("アプリ設定データがありません")
                    .setMessage("アプリを再設定するため、初期化ボタンを押してください。")
                    .setPositiveButton("初期化", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reset before restarting so the next failure starts again with
                            // restart dialogs, and the pending login callback is dropped so it is
                            // not called after the restart.
                            passwordAuthErrorCount = 0;
                            mLogInCallbackRef = null;
                            // After a network error the token is kept so the restarted app can
                            // reuse it; for other results it is cleared so the next logIn must
                            // obtain a new one.
                            if (result != TaskResult.NETWORK_ERROR) {
                                clearIdToken();
                            }
                            // Runs before StartActivity launches, so the start screen sees the
                            // auth flag off and the Firebase id moved away.
                            initLocalDataForHwAuthReSignUp();
                            Intent intent = new Intent(HWApplication.getAppContext(), StartActivity.class);
                            // NEW_TASK is required because the intent is started from the
                            // application context rather than an activity; CLEAR_TOP removes
                            // activities above an existing StartActivity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            HWApplication.getAppContext().startActivity(intent);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Consumes the back key so the dialog stays open; together with
                            // setCancelable(false), the button is the only way out.
                            return keyCode == KeyEvent.KEYCODE_BACK;
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle("アプリ設定データが最新ではありません")
                    .setMessage("アプリ設定データを最新化するため、再起動ボタンを押してください。")
                    .setPositiveButton("再起動", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (result != TaskResult.NETWORK_ERROR) {
                                clearIdToken();
                            }
                            Intent intent = new Intent(HWApplication.getAppContext(), StartActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            HWApplication.getAppContext().startActivity(intent);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return keyCode == KeyEvent.KEYCODE_BACK;
                        }
                    })
                    .setCancelable(false)
                    .show();
            // Counted only after a dialog was actually shown, because the early returns above skip
            // this line.
            passwordAuthErrorCount += 1;
        }
    }

    /**
     * Same activity lookup and restart dialog as handlePwAuthError, but with no counter and no
     * data reset, because a token failure can be recovered by logging in again.
     */
    public void handleTokenAuthError(Activity activity, final TaskResult result) {
        if (activity == null) {
            if (mActivityRef == null) { return; }
            activity = mActivityRef.get();
        } else {
            mActivityRef = new WeakReference<>(activity);
        }
        if (activity == null) { return; }
        if (!activity.getWindow().getDecorView().isShown()) { return; }
        new AlertDialog.Builder(activity)
                .setTitle("アプリ設定データが最新ではありません")
                .setMessage("アプリ設定データを最新化するため、再起動ボタンを押してください。")
                .setPositiveButton("再起動", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (result != TaskResult.NETWORK_ERROR) {
                            clearIdToken();
                        }
                        Intent intent = new Intent(HWApplication.getAppContext(), StartActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        HWApplication.getAppContext().startActivity(intent);
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Sign-up state machine: with a stored UID and password it signs up directly; otherwise it
     * obtains an initial password from the server, and signUpWithPw finishes the chain. The
     * callback is told the outcome through mSignUpCallbackRef.
     */
    public void signUp(SignUpCallback signUpCallback, Activity activity) {

        // The references are replaced before the in-progress check, so a repeated call while a
        // sign-up runs redirects the result to the newest callback and activity.
        mSignUpCallbackRef = new WeakReference<>(signUpCallback);

        mActivityRef = new WeakReference<>(activity);

        if (isInSignUpProcess) { return; }
        isInSignUpProcess = true;

        Context context = HWApplication.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String uid = sharedPreferences.getString(SharedPreferencesKeyType.UID.keyString(), null);
        String pw = this.getLocalPw();

        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(pw)) {

            this.signUpDelegate = (TaskResult result, PwAuthApiResult apiResult) -> {

                // A missing body is replaced by an empty result so the checks below can read its
                // fields.
                if (apiResult == null) { apiResult = new PwAuthApiResult(); }
                apiResult.setResult(result);

                // Maintenance ends the chain at once: the caller is told, and no stored data is
                // touched.
                if (apiResult.taskResult == TaskResult.MAINTENANCE) {
                    if (mSignUpCallbackRef != null && mSignUpCallbackRef.get() != null) { this.mSignUpCallbackRef.get().didFinishSignUp(apiResult.taskResult); }
                    isInSignUpProcess = false;
                    this.signUpDelegate = null;
                    return;
                }

                // Only the server's own answer that the stored account is not valid starts a new
                // one; a network or server failure is reported so the caller can retry.
                if (apiResult.taskResult == TaskResult.SUCCESS || apiResult.authValid || result != TaskResult.SUCCESS) {
                    // A success without a token is still reported as success, but the token, the
                    // first-login state and the auth flag stay unchanged.
                    if (apiResult.taskResult == TaskResult.SUCCESS) {
                        if (!TextUtils.isEmpty(apiResult.token)) {
                            this.keepIdToken(apiResult.token);
                            this.updateFirstLoginInfo(true);
                            sharedPreferences.edit().putBoolean(SharedPreferencesKeyType.IS_HW_AUTH_ENABLED.keyString(), true).commit();
                        }
                    }
                    if (mSignUpCallbackRef != null && mSignUpCallbackRef.get() != null) { this.mSignUpCallbackRef.get().didFinishSignUp(apiResult.taskResult); }
                    // Runs after the callback; it does nothing when the push key is already marked
                    // as sent.
                    this.sendCurrentPushKeyIfNeeded();
                    isInSignUpProcess = false;
                    this.signUpDelegate = null;
                } else {
                    // Reached only when the transport succeeded but the server rejected the stored
                    // account; removing UID, IV and encrypted password makes the next call take
                    // the initial-password path.
                    sharedPreferences.edit().remove(SharedPreferencesKeyType.UID.keyString()).commit();
                    sharedPreferences.edit().remove(SharedPreferencesKeyType.HW_PW_IV.keyString()).commit();
                    sharedPreferences.edit().remove(SharedPreferencesKeyType.HW_PW_EC.keyString()).commit();
                    // Cleared before the recursive call, because the guard at the top of signUp
                    // would otherwise return immediately.
                    isInSignUpProcess = false;
                    // The recursive call runs the else branch: it reuses FIREBASE_UID if one
                    // exists, or otherwise creates a new UUID, since UID was just removed.
                    this.signUp(this.mSignUpCallbackRef.get(), mActivityRef.get());
                    this.signUpDelegate = null;
                }
            };

            Apis.hwService()
                    .signUp(APP_ID, new PwAuthSignUpApiRequest(uid, pw))
                    .enqueue(new ApiCallback<>(this.signUpDelegate));
        } else {
            String firebaseUid = sharedPreferences.getString(SharedPreferencesKeyType.FIREBASE_UID.keyString(), null);
            // Firebase の UID を優先して利用する
            if (!TextUtils.isEmpty(firebaseUid)) {
                uid = firebaseUid;
            } else {
                // UID が無い場合のみ新しく採番する
                if (TextUtils.isEmpty(uid)) { uid = UUID.randomUUID().toString(); }
            }

            // Written before the request, so a later run reads this id from UID even if the reply
            // never arrives.
            sharedPreferences.edit().putString(SharedPreferencesKeyType.UID.keyString(), uid).commit();

            // A lambda can only capture an effectively final local, and uid is reassigned above.
            String finalUid = uid;
            this.ipwDelegate = (result, apiResult) -> {

                if (apiResult != null) { apiResult.setResult(result, finalUid); }

                // Proceeds only when the reply carries both the encrypted password and its IV;
                // signUpWithPw needs both to decrypt.
                if (apiResult != null && apiResult.taskResult == TaskResult.SUCCESS && !TextUtils.isEmpty(apiResult.epw) && !TextUtils.isEmpty(apiResult.eiv)) {
                    this.signUpWithPw(apiResult);
                } else {
                    if (mSignUpCallbackRef != null && mSignUpCallbackRef.get() != null) {
                        // A network error is passed on as the transport result, while other
                        // failures report the parsed result, or ERROR when there was no body.
                        if (result == TaskResult.NETWORK_ERROR) {
                            this.mSignUpCallbackRef.get().didFinishSignUp(result);
                        } else {
                            this.mSignUpCallbackRef.get().didFinishSignUp(apiResult == null ? TaskResult.ERROR : apiResult.taskResult);
                        }
                    }
                    isInSignUpProcess = false;
                }
                // Every outcome ends here; on success signUpWithPw has already enqueued the next
                // request with its own delegate.
                this.ipwDelegate = null;
            };

            Apis.hwService()
                    .initUserPw(Constants.HW_AUTH_ACCESS_KEY, APP_ID, new PwInitApiRequest(uid, "", false))
                    .enqueue(new ApiCallback<>(this.ipwDelegate));
        }
    }

    /**
     * Entry point for logging in: it fails fast without a user id, uses a password login when the
     * token is missing or older than 45 minutes and a password is stored, and otherwise tries the
     * token.
     */
    public void logIn(LogInCallback logInCallback, Activity activity) {

        isLoggingIn = true;
        // Null arguments keep the previously stored callback and activity, so a retry can run
        // without a caller.
        if (logInCallback != null) { mLogInCallbackRef = new WeakReference<>(logInCallback); }
        if (activity != null) { mActivityRef = new WeakReference<>(activity); }

        String uid = this.uid();
        if (TextUtils.isEmpty(uid)) {
            if (mLogInCallbackRef != null && mLogInCallbackRef.get() != null) {
                this.mLogInCallbackRef.get().didFinishLogIn(TaskResult.ERROR);
                mLogInCallbackRef = null;
            }
            this.updateLoginInfo(false);
            return;
        }

        String pw = this.password();

        // Checked before the request; with no creation date it returns true, which forces the
        // token branch below to be skipped.
        boolean aboutToBeExpired = this.isIdTokenAboutToBeExpired();

        if (TextUtils.isEmpty(idToken) || aboutToBeExpired) {
            if (!TextUtils.isEmpty(pw)) {
                // On success with a token, the token, first-login state and login time are
                // updated. A server authentication error shows the restart dialog and returns
                // without calling the callback, which stays stored. Other results reach the
                // callback.
                pwLogInDelegate = (TaskResult result, PwAuthApiResult apiResult) -> {
                    if (apiResult == null) { apiResult = new PwAuthApiResult(); }
                    apiResult.setResult(result);
                    if (apiResult.taskResult == TaskResult.SUCCESS && !TextUtils.isEmpty(apiResult.token)) {
                        keepIdToken(apiResult.token);
                        this.updateFirstLoginInfo(true);
                        this.updateLoginInfo(true);
                    } else if (apiResult.taskResult == TaskResult.ERROR && !apiResult.authValid) {
                        // Passes null so handlePwAuthError uses the activity stored above, since
                        // this runs after the calling screen may have changed.
                        this.handlePwAuthError(null, apiResult.taskResult);
                        this.updateLoginInfo(false);
                        pwLogInDelegate = null;
                        return;
                    }
                    if (this.mLogInCallbackRef != null && this.mLogInCallbackRef.get() != null) { this.mLogInCallbackRef.get().didFinishLogIn(apiResult.taskResult); this.mLogInCallbackRef = null; }
                    this.sendCurrentPushKeyIfNeeded();
                    isLoggingIn = false;
                    pwLogInDelegate = null;
                };

                Apis.hwService()
                        .pwLogIn(APP_ID, new PwAuthLogInApiRequest(uid, pw, "Android", pushKey, false))
                        .enqueue(new ApiCallback<>(pwLogInDelegate));
            } else {
                // パスワードが無い場合はトークンでログインする
                tokenLogInDelegate = (TaskResult result, TokenAuthApiResult apiResult) -> {
                    // Same handling as the token delegate below: an expired or empty token is
                    // renewed with a password login that reuses this call's callback and activity,
                    // and any other authentication error shows the restart dialog.
                    if (apiResult == null) { apiResult = new TokenAuthApiResult(); }
                    apiResult.setResult(result);
                    if (apiResult.taskResult == TaskResult.SUCCESS) {
                        if (!TextUtils.isEmpty(apiResult.token)) { this.keepIdToken(apiResult.token); }
                        this.updateFirstLoginInfo(true);
                        this.updateLoginInfo(true);
                    } else if (apiResult.taskResult == TaskResult.ERROR && !apiResult.authValid) {
                        if (apiResult.tokenExpired || apiResult.tokenEmpty) {
                            this.loginWithPwToRenewTokenAndContinue(logInCallback, activity);
                            tokenLogInDelegate = null;
                            return;
                        } else {
                            this.handleTokenAuthError(null, apiResult.taskResult);
                            this.updateLoginInfo(false);
                            tokenLogInDelegate = null;
                            return;
                        }
                    }
                    if (this.mLogInCallbackRef != null && this.mLogInCallbackRef.get() != null) { this.mLogInCallbackRef.get().didFinishLogIn(apiResult.taskResult); this.mLogInCallbackRef = null; }
                    this.sendCurrentPushKeyIfNeeded();
                    isLoggingIn = false;
                    tokenLogInDelegate = null;
                };
                // With no token there is nothing to send, so a locally built token-empty result
                // goes straight to the delegate, giving it the same handling as a server reply
                // marking the token empty.
                if (TextUtils.isEmpty(idToken)) {
                    TokenAuthApiResult apiResult = new TokenAuthApiResult();
                    apiResult.updateAsTokenEmpty();
                    tokenLogInDelegate.onResult(apiResult.taskResult, apiResult);
                    return;
                }
                Apis.hwService()
                        .tokenLogIn(idToken, APP_ID, new TokenAuthLogInApiRequest(uid, "Android", pushKey, false))
                        .enqueue(new ApiCallback<>(tokenLogInDelegate));
            }
        } else {
            // The token is present and younger than 45 minutes, so it is tried directly; the same
            // renewal fallback applies if the server rejects it as expired.
            this.tokenLogInDelegate = (TaskResult result, TokenAuthApiResult apiResult) -> {
                if (apiResult == null) { apiResult = new TokenAuthApiResult(); }
                apiResult.setResult(result);
                if (apiResult.taskResult == TaskResult.SUCCESS) {
                    if (!TextUtils.isEmpty(apiResult.token)) { this.keepIdToken(apiResult.token); }
                    this.updateFirstLoginInfo(true);
                    this.updateLoginInfo(true);
                } else if (apiResult.taskResult == TaskResult.ERROR && !apiResult.authValid) {
                    if (apiResult.tokenExpired || apiResult.tokenEmpty) {
                        this.loginWithPwToRenewTokenAndContinue(logInCallback, activity);
                        tokenLogInDelegate = null;
                        return;
                    } else {
                        this.handleTokenAuthError(null, apiResult.taskResult);
                        this.updateLoginInfo(false);
                        tokenLogInDelegate = null;
                        return;
                    }
                }
                if (this.mLogInCallbackRef != null && this.mLogInCallbackRef.get() != null) { this.mLogInCallbackRef.get().didFinishLogIn(apiResult.taskResult); this.mLogInCallbackRef = null; }
                this.sendCurrentPushKeyIfNeeded();
                isLoggingIn = false;
                tokenLogInDelegate = null;
            };

            if (TextUtils.isEmpty(idToken)) {
                TokenAuthApiResult apiResult = new TokenAuthApiResult();
                apiResult.updateAsTokenEmpty();
                this.tokenLogInDelegate.onResult(apiResult.taskResult, apiResult);
                return;
            }
            Apis.hwService()
                    .tokenLogIn(idToken, APP_ID, new TokenAuthLogInApiRequest(uid, "Android", pushKey, false))
                    .enqueue(new ApiCallback<>(this.tokenLogInDelegate));
        }
    }

    /**
     * Password login used to replace an expired or empty token. Its delegate matches the password
     * branch of logIn, except that it does not send the push key afterwards; callers such as the
     * push-key retries do their own follow-up in the callback.
     */
    public void loginWithPwToRenewTokenAndContinue(LogInCallback logInCallback, Activity activity) {
        isLoggingIn = true;
        // A non-null callback replaces the stored one, so a retry started by the push-key code
        // takes over any login callback still waiting.
        if (logInCallback != null) { mLogInCallbackRef = new WeakReference<>(logInCallback); }
        if (activity != null) { mActivityRef = new WeakReference<>(activity); }
        String uid = this.uid();
        if (TextUtils.isEmpty(uid)) {
            if (mLogInCallbackRef != null && mLogInCallbackRef.get() != null) {
                this.mLogInCallbackRef.get().didFinishLogIn(TaskResult.ERROR);
                mLogInCallbackRef = null;
            }
            this.updateLoginInfo(false);
            return;
        }
        String pw = this.password();
        pwLogInDelegate = (TaskResult result, PwAuthApiResult apiResult) -> {
            if (apiResult == null) { apiResult = new PwAuthApiResult(); }
            apiResult.setResult(result);
            if (apiResult.taskResult == TaskResult.SUCCESS && !TextUtils.isEmpty(apiResult.token)) {
                this.keepIdToken(apiResult.token);
                this.updateFirstLoginInfo(true);
                this.updateLoginInfo(true);
            } else if (apiResult.taskResult == TaskResult.ERROR && !apiResult.authValid) {
                this.handlePwAuthError(null, apiResult.taskResult);
                this.updateLoginInfo(false);
                pwLogInDelegate = null;
                return;
            }
            if (this.mLogInCallbackRef != null && this.mLogInCallbackRef.get() != null) { this.mLogInCallbackRef.get().didFinishLogIn(apiResult.taskResult); this.mLogInCallbackRef = null; }
            isLoggingIn = false;
            pwLogInDelegate = null;
        };

        Apis.hwService()
                .pwLogIn(APP_ID, new PwAuthLogInApiRequest(uid, pw, "Android", pushKey, false))
                .enqueue(new ApiCallback<>(pwLogInDelegate));
    }

    /**
     * Records a new push key and sends it with the current token. The sent flag is cleared first,
     * so if there is no token yet, sendCurrentPushKeyIfNeeded sends the key after the next
     * successful login.
     */
    public void sendPushKeyToServer(String pushKey) {
        this.updateNewPushKeyEventFlag(false);
        this.pushKey = pushKey;
        if (TextUtils.isEmpty(this.idToken())) { return; }
        tokenUserPushKeyDelegate = (TaskResult result, TokenAuthApiResult apiResult) -> {
            if (apiResult == null) { apiResult = new TokenAuthApiResult(); }
            apiResult.setResult(result);

            switch (apiResult.taskResult) {
                case SUCCESS:
                    // The lambda uses the method parameter, which shadows the field, so the key
                    // that was sent is the one checked.
                    if (!TextUtils.isEmpty(pushKey)) {
                        this.updateNewPushKeyEventFlag(true);
                    }
                    break;
                case ERROR:
                    if (!apiResult.authValid) {
                        if (apiResult.tokenExpired || apiResult.tokenEmpty) {
                            // Kept in a field because the login stores its callback only weakly;
                            // without this strong reference the retry lambda could be collected
                            // before the login reply. The retry calls this method again whatever
                            // the login result.
                            this.sendPushKeyRetryLogInCallback = (taskResult) -> this.sendPushKeyToServer(pushKey);
                            getInstance().loginWithPwToRenewTokenAndContinue(this.sendPushKeyRetryLogInCallback, null);
                        }
                    }
                    break;
                default:
                    break;
            }
            tokenUserPushKeyDelegate = null;
        };

        Apis.hwService()
            .updateUserPushKey(this.idToken, APP_ID, new TokenAuthUserPushKeyApiRequest(this.pushKey))
            .enqueue(new ApiCallback<>(tokenUserPushKeyDelegate));
    }

    /**
     * Strong holders for the retry callbacks passed to loginWithPwToRenewTokenAndContinue; each is
     * replaced on every retry.
     */
    private LogInCallback sendPushKeyRetryLogInCallback;
    private LogInCallback sendCurrentPushKeyRetryLogInCallback;

    /* utility */

    private void updateFirstLoginInfo(boolean firstRet) {
        // Only a true value records the time; the same date is set again by updateLoginInfo(true)
        // in the login paths.
        this.isFirstLoginFinished = firstRet;
        if (this.isFirstLoginFinished) { this.lastLoginDate = new Date(); }
    }

    private void updateLoginInfo(boolean result) {
        // Every finished login clears the in-progress flag, but only a success moves the
        // last-login time used by shouldLoginWhenBecomingForeground.
        this.isLoggingIn = false;
        if (result) { this.lastLoginDate = new Date(); }
    }

    private void keepIdToken(String token) {
        // An empty token is ignored, so neither the stored token nor its age is reset by a reply
        // without a token.
        if (TextUtils.isEmpty(token)) { return; }
        this.idToken = token;
        this.idTokenCreatedDate = new Date();
    }

    private void clearIdToken() {
        // The creation date is left as it is; logIn checks for an empty token before it uses the
        // date.
        this.idToken = "";
    }

    /**
     * Second half of the initial sign-up: it decrypts the server's password, stores it locally
     * under a new IV, reads it back, and only then sends the sign-up request. Each failure reports
     * ERROR and ends the sign-up.
     */
    private void signUpWithPw(PwInitApiResult initResult) {

        // The server's IV and ciphertext are decrypted with the shared server key; decrypt returns
        // null if they do not match it.
        String pw = decrypt(Constants.HW_AES_KEY, initResult.eiv, initResult.epw);

        if (TextUtils.isEmpty(initResult.uid) || TextUtils.isEmpty(pw)) {
            if (mSignUpCallbackRef != null && mSignUpCallbackRef.get() != null) { this.mSignUpCallbackRef.get().didFinishSignUp(TaskResult.ERROR); }
            isInSignUpProcess = false;
            return;
        }

        boolean savedPw = this.savePwEncryptedWithNewIV(pw);
        if (!savedPw) {
            if (mSignUpCallbackRef != null && mSignUpCallbackRef.get() != null) { this.mSignUpCallbackRef.get().didFinishSignUp(TaskResult.ERROR); }
            isInSignUpProcess = false;
            return;
        }

        // Reading the password back checks that the stored IV and ciphertext decrypt; the value
        // sent is the decrypted one, not the server text.
        String localPw = this.getLocalPw();
        if (TextUtils.isEmpty(localPw)) {
            if (mSignUpCallbackRef != null && mSignUpCallbackRef.get() != null) { this.mSignUpCallbackRef.get().didFinishSignUp(TaskResult.ERROR); }
            isInSignUpProcess = false;
            return;
        }

        // Like the delegate in signUp, but a rejection here shows the password error dialog
        // instead of starting a new account, and the callback is not called on that path.
        this.signUpDelegate = (TaskResult result, PwAuthApiResult apiResult) -> {
            if (apiResult == null) { apiResult = new PwAuthApiResult(); }
            apiResult.setResult(result);

            if (apiResult.taskResult == TaskResult.MAINTENANCE) {
                if (mSignUpCallbackRef != null && mSignUpCallbackRef.get() != null) { this.mSignUpCallbackRef.get().didFinishSignUp(apiResult.taskResult); }
                isInSignUpProcess = false;
                this.signUpDelegate = null;
                return;
            }

            if (apiResult.taskResult == TaskResult.SUCCESS && !TextUtils.isEmpty(apiResult.token)) {
                this.keepIdToken(apiResult.token);
                this.updateFirstLoginInfo(true);

                Context context = HWApplication.getAppContext();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences.edit().putBoolean(SharedPreferencesKeyType.IS_HW_AUTH_ENABLED.keyString(), true).commit();
            } else if (apiResult.taskResult != TaskResult.SUCCESS && !apiResult.authValid) {
                this.handlePwAuthError(null, apiResult.taskResult);
                isInSignUpProcess = false;
                this.signUpDelegate = null;
                return;
            }

            if (mSignUpCallbackRef != null && mSignUpCallbackRef.get() != null) { this.mSignUpCallbackRef.get().didFinishSignUp(apiResult.taskResult); }
            this.sendCurrentPushKeyIfNeeded();
            isInSignUpProcess = false;
            this.signUpDelegate = null;
        };

        Apis.hwService()
                .signUp(APP_ID, new PwAuthSignUpApiRequest(initResult.uid, localPw))
                .enqueue(new ApiCallback<>(this.signUpDelegate));
    }

    /**
     * Encrypts the password under the local key with a new random 16-byte IV, the AES block size
     * that CBC requires, and stores both as Base64. Returns false and stores nothing if encryption
     * fails.
     */
    private boolean savePwEncryptedWithNewIV(String pw) {
        SecureRandom random = new SecureRandom();
        byte[] ivByte = new byte[16];
        random.nextBytes(ivByte);
        // NO_WRAP keeps the IV as a single line, the format decrypt expects.
        byte[] encodedIvByte = Base64.encode(ivByte, Base64.NO_WRAP);
        String ivString = new String(encodedIvByte, StandardCharsets.UTF_8);
        String ec = encrypt(Constants.LOCAL_AES_KEY, ivString, pw);
        if (TextUtils.isEmpty(ec)) { return false; }
        Context context = HWApplication.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so getLocalPw right after this call reads the new pair; the
        // IV is written before the ciphertext.
        sharedPreferences.edit().putString(SharedPreferencesKeyType.HW_PW_IV.keyString(), ivString).commit();
        sharedPreferences.edit().putString(SharedPreferencesKeyType.HW_PW_EC.keyString(), ec).commit();
        return true;
    }

    /**
     * Returns null when either part is missing, for example after signUp removed them, or when
     * decryption fails; logIn and signUp treat null as having no password.
     */
    private String getLocalPw() {
        Context context = HWApplication.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String iv =  sharedPreferences.getString(SharedPreferencesKeyType.HW_PW_IV.keyString(), null);
        String ec =  sharedPreferences.getString(SharedPreferencesKeyType.HW_PW_EC.keyString(), null);
        if (TextUtils.isEmpty(iv) || TextUtils.isEmpty(ec)) { return null; }
        return decrypt(Constants.LOCAL_AES_KEY, iv, ec);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * getNewPushKeyEventFlag sees the new value immediately.
     */
    private void updateNewPushKeyEventFlag(boolean flag) {
        Context context = HWApplication.getAppContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(SharedPreferencesKeyType.IS_NEW_PUSH_KEY_SENT_TO_SERVER.keyString(), flag)
                .apply();
    }

    private boolean getNewPushKeyEventFlag() {
        Context context = HWApplication.getAppContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SharedPreferencesKeyType.IS_NEW_PUSH_KEY_SENT_TO_SERVER.keyString(), false);
    }

    /**
     * Sends the current Firebase messaging token unless the sent flag is already set. It runs
     * after each successful login or sign-up reply and again after a token renewal triggered by
     * its own request.
     */
    private void sendCurrentPushKeyIfNeeded() {
        if (this.getNewPushKeyEventFlag()) { return; }
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed or empty token fetch is only logged; the flag stays false, so
                        // the next login tries again.
                        if (!task.isSuccessful() || task.getResult() == null) {
                            FirebaseLogging.getInstance().send(FirebaseEventType.LOGIN_PUSHKEY_ERROR);
                            return;
                        }
                        // Stored in the field so later login requests carry the same key.
                        pushKey = task.getResult();
                        tokenUserPushKeyDelegate = (TaskResult result, TokenAuthApiResult apiResult) -> {
                            if (apiResult == null) { apiResult = new TokenAuthApiResult(); }
                            apiResult.setResult(result);

                            switch (apiResult.taskResult) {
                                case SUCCESS:
                                    if (!TextUtils.isEmpty(pushKey)) {
                                        HwAuthManager.this.updateNewPushKeyEventFlag(true);
                                    }
                                    break;
                                case ERROR:
                                    if (!apiResult.authValid) {
                                        if (apiResult.tokenExpired || apiResult.tokenEmpty) {
                                            // The retry reruns this method, so it checks the sent
                                            // flag again and fetches the token afresh rather than
                                            // reusing this one.
                                            sendCurrentPushKeyRetryLogInCallback = (taskResult) -> sendCurrentPushKeyIfNeeded();
                                            getInstance().loginWithPwToRenewTokenAndContinue(sendCurrentPushKeyRetryLogInCallback, null);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            tokenUserPushKeyDelegate = null;
                        };

                        // Uses the idToken field as it is when the Firebase task completes, which
                        // may be after a login has replaced it.
                        Apis.hwService()
                                .updateUserPushKey(idToken, APP_ID, new TokenAuthUserPushKeyApiRequest(pushKey))
                                .enqueue(new ApiCallback<>(tokenUserPushKeyDelegate));
                    }
                });
    }


}

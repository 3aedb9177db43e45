package jp.co.obroto.hwsearch.stub;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.obroto.hwsearch.data.Constants;

/**
 * Stands in for the sign-in service behind the app API (v2/users/ipw, sp, lip, lwt) and checks the
 * tokens of the other v2 calls. ipw gives a new user a password, encrypted with the key shared with
 * the app (HW_AES_KEY) the way HwAuthManager decrypts it; sp registers it, lip and lwt log in. Each
 * success issues a token valid for an hour. Users and tokens live in memory only.
 */
final class SignInStub {

    private static final long TOKEN_LIFE_MILLIS = TimeUnit.HOURS.toMillis(1);

    private final SecureRandom random = new SecureRandom();
    // uid -> password given by ipw, not yet signed up
    private final Map<String, String> issuedPasswords = new HashMap<>();
    // uid -> password of a signed-up user
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokenUids = new HashMap<>();
    private final Map<String, Long> tokenExpiries = new HashMap<>();

    /**
     * The answer for v2/users/{ipw,sp,lip,lwt}, or null for another path.
     */
    Map<String, Object> answer(StubHandler.Request request) {
        String uid = request.bodyText("uid");
        switch (request.path) {
            case "v2/users/ipw":
                if (!Constants.HW_AUTH_ACCESS_KEY.equals(request.header("HW-ACCESS-KEY")) || uid.isEmpty()) return result(false);
                String password = UUID.randomUUID().toString().replace("-", "");
                issuedPasswords.put(uid, password);
                byte[] iv = new byte[16];
                random.nextBytes(iv);
                Map<String, Object> init = result(true);
                init.put("uid", uid);
                init.put("epw", encrypt(password, iv));
                init.put("eiv", Base64.getEncoder().encodeToString(iv));
                return init;
            case "v2/users/sp":
                String pid = request.bodyText("pid");
                if (!pid.isEmpty() && pid.equals(issuedPasswords.get(uid))) {
                    passwords.put(uid, issuedPasswords.remove(uid));
                }
                return logIn(uid, pid.equals(passwords.get(uid)));
            case "v2/users/lip":
                return logIn(uid, request.bodyText("pid").equals(passwords.get(uid)));
            case "v2/users/lwt":
                String tokenUid = uidFor(request.header("HW-AUTHENTICATION-TOKEN"));
                return tokenUid == null ? authError(request) : logIn(uid, tokenUid.equals(uid));
            default:
                return null;
        }
    }

    /**
     * The user of a token still valid, or null.
     */
    String uidFor(String token) {
        Long expiry = tokenExpiries.get(token);
        return expiry != null && expiry > System.currentTimeMillis() ? tokenUids.get(token) : null;
    }

    /**
     * The answer to a v2 call whose token is missing, unknown or expired.
     */
    Map<String, Object> authError(StubHandler.Request request) {
        boolean empty = request.header("HW-AUTHENTICATION-TOKEN").isEmpty();
        Map<String, Object> result = result(false);
        result.put("token_empty", empty);
        result.put("token_expired", !empty);
        return result;
    }

    /**
     * success and auth_valid as given, as the v2 calls answer.
     */
    static Map<String, Object> result(boolean success) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("maintenance", false);
        result.put("auth_valid", success);
        return result;
    }

    private Map<String, Object> logIn(String uid, boolean valid) {
        Map<String, Object> result = result(valid);
        if (valid) {
            String token = UUID.randomUUID().toString();
            tokenUids.put(token, uid);
            tokenExpiries.put(token, System.currentTimeMillis() + TOKEN_LIFE_MILLIS);
            result.put("token", token);
        }
        return result;
    }

    private static String encrypt(String password, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Constants.HW_AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
            return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

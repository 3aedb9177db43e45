package jp.co.obroto.hwsearch.data;

/**
 * Keys of the app API sign-up. The AES keys are 32 characters (AES-256); HW_AES_KEY is shared
 * with the server, which encrypts the initial password with it.
 */
public final class Constants {
    /**
     * Each key must stay exactly 32 characters. HW_AES_KEY must match the server's key, or the
     * initial password cannot be decrypted.
     */
    public static final String HW_AUTH_ACCESS_KEY = "SnicviKo0kyFufjqkuTPqWBALqrYyoDp";
    public static final String HW_AES_KEY = "21xtCk1vMj0zub4tNECJkWbQL2DkPRTB";
    public static final String LOCAL_AES_KEY = "nBapEPPLyAmLI6hgXC5G6fID37N83ezK";
}

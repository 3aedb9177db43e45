package jp.co.obroto.hwsearch.helper;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;

/**
 * The java.net cookie handler of the app; a null store means an in-memory one.
 */
public class HWCookieManager extends CookieManager {

    public HWCookieManager(CookieStore store, CookiePolicy cookiePolicy) {
        // A null policy falls back to CookiePolicy.ACCEPT_ORIGINAL_SERVER.
        super(store, cookiePolicy);
    }
}

package jp.co.obroto.hwsearch.Interfaces;

/**
 * Lets UserActivityBaseNotificationReceiver ask its owner to unregister it once it is done.
 */
public interface UserActivityBaseNotificationCallback {
    /**
     * id tells the owner which of its receivers to unregister.
     */
    void unregisterReceiver(int id);
}

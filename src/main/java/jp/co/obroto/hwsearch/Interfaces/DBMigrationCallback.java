package jp.co.obroto.hwsearch.Interfaces;

/**
 * Reports the end of each data migration step of DBMigrationManager, so the caller can start the
 * next one.
 */
public interface DBMigrationCallback {
    void didFinishMigrationForV220();
    /**
     * Only the V260 step reports success; the others report completion alone.
     */
    void didFinishMigrationForV260(boolean success);
    void didFinishMigrationForV2175();
    void didFinishMigrationForV2181();
    void didFinishMigrationForV2350();
}

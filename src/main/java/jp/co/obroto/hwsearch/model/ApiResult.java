package jp.co.obroto.hwsearch.model;

/**
 * ApiResult. Representation of available information from a web request result with success/failure status.
 */

public class ApiResult {

    // Result status
    public boolean success;

    /**
     * Plain result holder; the success flag is public and mutable after construction.
     */
    public ApiResult(boolean success) {
        this.success = success;
    }
}

/*
 * Lists six task outcomes from SUCCESS to UNDEFINED, with no fields or methods.
 */
package jp.co.obroto.hwsearch.data;

public enum TaskResult {
    SUCCESS,
    ERROR,
    RESPONSE_ERROR,
    NETWORK_ERROR,
    MAINTENANCE,
    UNDEFINED
}

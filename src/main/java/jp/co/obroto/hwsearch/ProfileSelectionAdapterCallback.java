/*
 * Lets the selection list report the code of a tapped row.
 */
package jp.co.obroto.hwsearch;

interface ProfileSelectionAdapterCallback {
    void didSelectCd(String cd);
}

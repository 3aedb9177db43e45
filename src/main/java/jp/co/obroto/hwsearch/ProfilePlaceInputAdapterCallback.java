/*
 * Lets the list adapter report row taps back to the activity that owns the lists.
 */
package jp.co.obroto.hwsearch;

interface ProfilePlaceInputAdapterCallback {
    void didSelectPlace(String placeId);
    void didRemovePlace(String placeId);
}

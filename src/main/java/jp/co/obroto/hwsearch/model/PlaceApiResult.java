/*
 * Holds a place search response, mapping total_count and snippets onto totalCount and places;
 * savePlaces writes each received place to Realm.
 */
package jp.co.obroto.hwsearch.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PlaceApiResult {
    @SerializedName("total_count")
    public int totalCount;
    @SerializedName("snippets")
    public ArrayList<Place> places;
    public String error;
    public String message;

    public PlaceApiResult(){
        totalCount = 0;
        places = new ArrayList<Place>();
        error = "";
        message = "";
    }

    public ArrayList<String> savePlaces(){
        // Each save is its own transaction; ids come back in list order, and a repeated id is
        // listed twice while the later copy overwrites the earlier one.
        ArrayList<String> ids = new ArrayList<String>();
        for (Place place: places){
            String id = place.save();
            ids.add(id);
        }
        return ids;
    }
}

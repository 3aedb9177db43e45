/*
 * Loads saved search entries from a private SharedPreferences file, where they sit as one JSON
 * string whose "datas" array holds an object per entry. The constructor loads right away, leaving
 * mJson as the parsed object and mData as its entry objects, each tagged with a list_number
 * counted from 1. A missing key or unparsable JSON leaves both as an empty datas structure.
 */
package jp.co.obroto.hwsearch.BeforeV220;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import jp.co.obroto.hwsearch.data.SharedPreferencesKeyType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearchContent {
    public JSONObject mJson;
    /**
     * Holds the JSONObject instances taken from mJson's array, so the list_number put on each also
     * shows in mJson.
     */
    public ArrayList mData;

	public SavedSearchContent(Context context){
        mData = new ArrayList<JSONObject>();
        this.getData(context);
	}
	
    public void getData(Context context){
        SharedPreferences data = context.getSharedPreferences(SharedPreferencesKeyType.SAVED_SEARCH.keyString(), android.content.Context.MODE_PRIVATE);

        if(data.contains(SharedPreferencesKeyType.SAVED_SEARCH.keyString())){

            String data_json = data.getString(SharedPreferencesKeyType.SAVED_SEARCH.keyString(), "");

            try {
                mJson = new JSONObject(data_json);

                JSONArray array = mJson.getJSONArray("datas");

                this.mData = new ArrayList<JSONObject>();
                int int_list_number=0;
                for (int i = 0, len = array.length(); i < len; i++) {
                    JSONObject json = array.getJSONObject(i);
                    // Stored as a string: the first entry gets "1", the second "2".
                    json.put("list_number", ""+ ++int_list_number);
                    this.mData.add(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // On a parse failure, entries already added are dropped and both fields are reset
                // to the empty structure.
                this.initData();
            }
        }else{
            this.initData();

        }
    }

    private void initData(){
        String data_json = "{ \"datas\":[  ] }";
        try {
            mJson = new JSONObject(data_json);
            mData = new ArrayList<JSONObject>();
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void allClearForMigration(Context context){
        SharedPreferences data = context.getSharedPreferences(SharedPreferencesKeyType.SAVED_SEARCH.keyString(), android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();

        // When the key is absent nothing is edited; otherwise apply() writes the removal in the
        // background.
        if(data.contains(SharedPreferencesKeyType.SAVED_SEARCH.keyString())){
            editor.remove(SharedPreferencesKeyType.SAVED_SEARCH.keyString());
            editor.apply();
        }
    }

}

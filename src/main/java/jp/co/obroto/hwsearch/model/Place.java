/*
 * Stores selectable places in the default Realm keyed by id. parse builds an unmanaged Place from
 * JSON, save upserts it, and the static queries read places back by id. deleteUnnecessaryPlaces
 * removes every stored place missing from the current user profile's desired places. Each method
 * opens and closes its own default Realm instance.
 */
package jp.co.obroto.hwsearch.model;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

public class Place extends RealmObject {
    /**
     * copyToRealmOrUpdate relies on this key, so saving a Place whose id already exists overwrites
     * the stored one.
     */
    @PrimaryKey
    public String id;
    public int cd;
    public String source;
    public String name;
    public String desc;

    public Place(){
        id = "";
        cd = 0;
        source = "";
        name = "";
        desc = "";
    }

    /**
     * Matches every stored place whose id is in placeIds; ids with no stored place simply do not
     * appear in the results.
     */
    public static RealmResults<Place> getPlaces(String[] placeIds) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(Place.class).in("id", placeIds).findAll();
        }
    }

    public static Place getPlace(String id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // findFirst gives null when no place has this id.
            return realm.where(Place.class).equalTo("id", id).findFirst();
        }
    }

    public static Place parse(JSONObject obj){
        Place ret = new Place();
        try {
            // Each key is optional and keeps its constructor default when absent; since fields are
            // assigned one by one, a JSONException keeps the values set before the failing key.
            if (obj.has("id")) {
                ret.id = obj.getString("id");
            }
            if (obj.has("cd")) {
                ret.cd = obj.getInt("cd");
            }
            if (obj.has("source")) {
                ret.source = obj.getString("source");
            }
            if (obj.has("name")) {
                ret.name = obj.getString("name");
            }
            if (obj.has("desc")) {
                ret.desc = obj.getString("desc");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
    public static void deleteUnnecessaryPlaces() {
        // The desired list is read before the transaction; every stored place not contained in it
        // is deleted, so an empty list removes all places.
        RealmList<Place> necessaryPlaces = Profile.getCurrentUserProfile().desiredPlaces;
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<Place> places = realm.where(Place.class).findAll();
            // Deletions must run inside a write transaction; executeTransaction commits when
            // execute returns.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (Place place : places) {
                        if (!necessaryPlaces.contains(place)) {
                            place.deleteFromRealm();
                        }
                    }
                }
            });
        }
    }

    public String save(){
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            // Inserts or overwrites by primary key; the returned managed copy supplies the id,
            // which equals this.id.
            Place ret = realm.copyToRealmOrUpdate(this);
            realm.commitTransaction();
            return ret.id;
        }
    }
}

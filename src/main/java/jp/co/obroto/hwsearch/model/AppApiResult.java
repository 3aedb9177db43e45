/*
 * Holds the outcome of an app-release request: a success flag, false by default, and the list of
 * App records, empty but never null unless set to null.
 */
package jp.co.obroto.hwsearch.model;

import java.util.ArrayList;

public class AppApiResult {

    private boolean success = false;
    private ArrayList<App> items = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public ArrayList<App> getItems() {
        return items;
    }


    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setItems(ArrayList<App> items) {
        this.items = items;
    }
}

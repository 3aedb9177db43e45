// Stand-in for Realm's io.realm.Sort: the order RealmQuery.sort puts the results in.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}

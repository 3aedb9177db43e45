// Stand-in for Realm's io.realm.internal.RealmObjectProxy, the interface of the proxy classes
// Realm's annotation processor generates. The in-memory store keeps the model objects themselves,
// so no class implements it here.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}

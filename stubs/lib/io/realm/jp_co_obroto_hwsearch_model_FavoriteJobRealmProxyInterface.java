// Stand-in for the accessor interface Realm's annotation processor generates for
// jp.co.obroto.hwsearch.model.FavoriteJob: one getter and one setter per stored field.
package io.realm;

import java.util.Date;

public interface jp_co_obroto_hwsearch_model_FavoriteJobRealmProxyInterface {
    String realmGet$url();
    void realmSet$url(String url);
    String realmGet$jobSource();
    void realmSet$jobSource(String jobSource);
    String realmGet$jobTitle();
    void realmSet$jobTitle(String jobTitle);
    String realmGet$companyName();
    void realmSet$companyName(String companyName);
    String realmGet$jobType();
    void realmSet$jobType(String jobType);
    String realmGet$salaryDisplayString();
    void realmSet$salaryDisplayString(String salaryDisplayString);
    String realmGet$workLocation();
    void realmSet$workLocation(String workLocation);
    String realmGet$expireDate();
    void realmSet$expireDate(String expireDate);
    String realmGet$openDate();
    void realmSet$openDate(String openDate);
    String realmGet$siteName();
    void realmSet$siteName(String siteName);
    Date realmGet$createdAt();
    void realmSet$createdAt(Date createdAt);
}

/*
 * Holds one entry that maps the key read by getRequirePlaceInSearching to a given boolean; owner
 * is stored here but never read.
 */
package jp.co.obroto.hwsearch.helper;

import java.util.HashMap;

class RequirePlaceInSearchingMap
    extends HashMap<String, Object>
{
    final HWRemoteConfig owner;
    final boolean isRequired;

    RequirePlaceInSearchingMap( final HWRemoteConfig owner, final boolean isRequired )
    {
        super();

        this.owner = owner;
        this.isRequired = isRequired;

        this.put("android_require_place_in_searching", this.isRequired);
    }
}

package jp.co.obroto.hwsearch.data;

/**
 * Partners whose job ads are shown in the result lists. The click value (yen per click) is sent
 * with the purchase event; 0 sends nothing.
 */
public enum AdSponsor {
    STANBY("スタンバイ", "stanby", 20),
    KYUJINBOX("求人ボックス", "kyujinbox", 15),
    KYUJIN_HUB("求人Hub", "kyujin_hub", 10),
    ;

    private final String name;
    /**
     * affiliation is the ASCII id of the sponsor; name is its Japanese label.
     */
    private final String affiliation;
    private final int clickValue;
    AdSponsor(String name, String affiliation, int clickValue){
        this.name = name;
        this.affiliation = affiliation;
        this.clickValue = clickValue;
    }

    public String getName(){
        return name;
    }

    public String getAffiliation(){
        return affiliation;
    }

    public int getClickValue(){
        return clickValue;
    }
}

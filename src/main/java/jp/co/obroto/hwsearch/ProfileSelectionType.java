package jp.co.obroto.hwsearch;

/**
 * Which list ProfileSelectionActivity shows; current and desired variants share the same list.
 */
enum ProfileSelectionType {
    CURRENT_JOB_CLASS_LARGE_CD,  // 現在の職種
    DESIRED_JOB_CLASS_LARGE_CD,  // 希望職種
    CURRENT_INDUSTRY_CD,  // 現在の業種
    DESIRED_INDUSTRY_CD,  // 希望業種
}

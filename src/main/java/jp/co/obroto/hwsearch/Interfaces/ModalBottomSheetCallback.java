package jp.co.obroto.hwsearch.Interfaces;

/**
 * Reports the choice made in ModalBottomSheetFragment: the key of the tapped item, or a cancel.
 */
public interface ModalBottomSheetCallback {
    void didTapItem(String key);
    /**
     * Dismissing without a choice comes here instead of through didTapItem.
     */
    void didTapCancel();
}

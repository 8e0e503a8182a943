package seal.core.kit.base.view.listener;

/** Told when the current page changes; page is 0-based. */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}

package seal.core.kit.base.view.listener;

/** Told when a page cannot be rendered; page is 0-based. */
public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}

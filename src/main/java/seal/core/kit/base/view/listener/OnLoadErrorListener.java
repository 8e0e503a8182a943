package seal.core.kit.base.view.listener;

/** Told when the document cannot be opened. */
public interface OnLoadErrorListener {
    void onError(Throwable t);
}

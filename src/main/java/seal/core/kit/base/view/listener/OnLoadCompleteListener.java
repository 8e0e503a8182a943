package seal.core.kit.base.view.listener;

/** Told when the document has been opened and laid out. */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}

package seal.core.kit.base.view.listener;

/** Told once, when the first rendered part of a newly loaded document is shown. */
public interface OnPageRenderListener {
    void onInitiallyRendered(int nbPages);
}

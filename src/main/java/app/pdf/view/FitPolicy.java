package app.pdf.view;

/** Which view side a page is fitted to. */
public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}

package com.pdf.enmu;

/**
 * Where a seal goes: XY at its own position, QFZ split into two halves across the pages, QFZ2
 * split into strips across many pages.
 */
public enum PoistionEnum {
    XY,
    QFZ,
    QFZ2
}

package com.pdf.keyword;

import java.io.Serializable;

/**
 * A signing place given by a keyword in the PDF text. SourceData only holds a list of them.
 */
public class Keyword implements Serializable {
}

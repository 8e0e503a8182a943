/*
 * Declares read access to an item's name, summary, key and ItemDetail.
 */
package app.model;

import app.detail.ItemDetail;

public interface Item {

  String getName();

  String getSummary();

  String getKey();

  ItemDetail getDetail();
}

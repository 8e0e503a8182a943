package app.detail;

/**
 * The detail part of an Item. Nothing reads any of its members.
 */
public interface ItemDetail {
}

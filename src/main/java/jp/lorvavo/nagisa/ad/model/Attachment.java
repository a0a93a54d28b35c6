/*
 * Empty class, so Gson builds each attachment entry without filling any fields.
 */
package jp.lorvavo.nagisa.ad.model;

public class Attachment {
}

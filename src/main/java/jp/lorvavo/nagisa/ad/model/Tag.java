package jp.lorvavo.nagisa.ad.model;

/**
 * This class has no fields, so Gson drops every member of each tag.
 */
public class Tag {
}

/*
 * A new pair starts with two non-null selections whose name and code are empty.
 */
package talmelia.pro.library;

/** A main category (sss, ppp, jjj, hhh, ccc, bbb) plus its sub/search category. */
public class CategoryPair {

    public CategorySelection category = new CategorySelection("", "");
    public CategorySelection subcategory = new CategorySelection("", "");
}

/*
 * Mutable name-and-code holder. AppActions persists the current pair's four strings under the
 * category and subcategory keys.
 */
package talmelia.pro.library;

/** A category's display name and code (e.g. "All For Sale", "sss"). */
public class CategorySelection {

    public String name;
    public String code;

    public CategorySelection(String name, String code) {
        this.name = name;
        this.code = code;
    }
}

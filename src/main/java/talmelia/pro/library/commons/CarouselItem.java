/*
 * Holds one carousel entry's title, subtitle, link and image URL, plus an imageState that starts
 * at IMG_NEEDED and can be copied to a new item.
 */
package talmelia.pro.library.commons;

/** A news item in the top carousel (one block of the /nw/news.x reply). */
public class CarouselItem {

    public enum ImageState { IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE, IMG_FAILED }

    public String title = "";
    public String subtitle = "";
    // "" = no image
    public String imageUrl = "";
    public String url = "";
    public ImageState imageState = ImageState.IMG_NEEDED;

    public CarouselItem() {
    }

    /**
     * Copies all five fields, imageState included, so a copy keeps its source's image progress;
     * the String references are shared, not duplicated.
     */
    public CarouselItem(CarouselItem other) {
        title = other.title;
        subtitle = other.subtitle;
        imageUrl = other.imageUrl;
        url = other.url;
        imageState = other.imageState;
    }

    // The News screen finds the item by its title, so an item needs one.
    public boolean isValid() {
        return title.length() > 0;
    }
}

/*
 * Holds a story row's id, its hostInfo string and an image state that starts at IMG_NEEDED; the
 * class has no behaviour of its own.
 */
package talmelia.pro.library.commons;

/** A story row in the combined "community" list (built by AppState.parseStories). */
public class CommunityItem {

    public enum ImageState { IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE, IMG_FAILED }

    public String id = "";
    // "<x>:<image host>"; the thumbnail is http://<image host>/si/<id>/s/1
    public String hostInfo = "";
    public ImageState imageState = ImageState.IMG_NEEDED;
}

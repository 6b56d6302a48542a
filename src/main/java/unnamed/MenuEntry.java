/*
 * Carries either a regular menu entry, filled by the four-argument constructor, or a native-ad
 * row, built with the empty constructor and filled through the setters. isAd tells
 * MenuEntryAdapter which set of fields to show. The adapter shows getTitle on both kinds of row,
 * so an ad row's headline has to be set through setTitle.
 */
package unnamed;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * One row of the menu: an entry that opens a screen by its id, or the native ad listed at the top.
 */
public class MenuEntry {

    /**
     * MenuEntryAdapter.open maps ids 0 to 4 to screens; any other id opens nothing.
     */
    private int id;
    private String title;
    private String description;
    /**
     * A drawable resource id, shown only on rows that aren't ads.
     */
    private int drawable;

    // Native ad row
    private boolean ad;
    /**
     * May stay null, in which case the adapter shows no image on the ad row.
     */
    private NativeAd.Image icon;
    private String body;
    private String callToAction;
    private NativeAd nativeAd;

    public MenuEntry() {
    }

    public MenuEntry(int id, String title, String description, int drawable) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.drawable = drawable;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public int getDrawable() {
        return drawable;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    public void setIcon(NativeAd.Image icon) {
        this.icon = icon;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}

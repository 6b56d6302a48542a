package unnamed;

import com.google.android.gms.ads.nativead.NativeAd;
import com.welvalix.my.ai.girlfriend.free.R;

/**
 * One row of the gift list: a gift with its price in points, or the native ad listed at the top.
 */
public class GiftItem {

    // One picture for each gift, in the order of the ids 100001 to 100012
    private static final int[] DRAWABLES = {R.drawable.gift1, R.drawable.gift2, R.drawable.gift3,
            R.drawable.gift4, R.drawable.gift5, R.drawable.gift6, R.drawable.gift7, R.drawable.gift8,
            R.drawable.gift9, R.drawable.gift10, R.drawable.gift11, R.drawable.gift12};

    private int id;
    private String name;
    private int price;

    // Native ad row
    private boolean ad;
    private String headline;
    private NativeAd.Image icon;
    private String body;
    private String callToAction;
    private NativeAd nativeAd;

    public GiftItem() {
    }

    public GiftItem(int id, String name, int price) {
        this.id = id;
        this.name = name;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public int getDrawable() {
        return DRAWABLES[id - 100001];
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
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

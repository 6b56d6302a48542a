package unnamed;

/**
 * The interstitial call count shared by every screen that shows interstitials: each show call adds
 * one, and showing an ad sets it back to 0.
 */
public final class AdCounter {
	public static int count;
}

package unnamed;

/**
 * What has been bought. Script op 61 checks these: storyDone is type 0 (activating the game),
 * the others the item offers of the same number. Only a paid answer of the billing sets them
 * (GameScreen2).
 */
public final class Purchases {
	public static boolean storyDone;
	public static boolean bought9;
	public static boolean bought10;
	public static boolean bought14;
	public static boolean bought15;
	public static boolean bought16;
}

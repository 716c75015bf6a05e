package unnamed;

/**
 * Stand-in for the app's hidden strings: it decodes nothing. Each key gives a stable text made
 * from the key alone, so the same key always gives the same text and two keys give two texts.
 */
public final class StringDecryptor {

    private StringDecryptor() {
    }

    public static String decrypt(long key) {
        return "s" + Long.toHexString(key);
    }
}

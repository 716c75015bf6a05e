package unnamed;

/**
 * Stand-in for the app's hidden configuration: it decodes nothing and returns its text as it is,
 * so only a profile of plain JSON loads.
 */
public final class JsonDecryptor {

    private JsonDecryptor() {
    }

    public static String decrypt(String text) {
        return text;
    }
}

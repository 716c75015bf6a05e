package unnamed;

public final class StringUtils {

    private StringUtils() {
    }

    public static String concat(String... parts) {
        return appendConcat(new StringBuilder(), parts);
    }

    /** Appends the parts to the builder and returns its whole text. */
    public static String appendConcat(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}

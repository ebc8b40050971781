package unnamed;

public final class TextChecks {

    private TextChecks() {
        throw new IllegalStateException("Attempt to instantiate utility class TextChecks");
    }

    /**
     * @return true if the text is neither null nor empty
     */
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}

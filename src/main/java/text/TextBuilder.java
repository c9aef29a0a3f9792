package text;

/**
 * Chained text building: create(s).append(...).toString().
 */
public final class TextBuilder {

    private final StringBuilder builder;

    private TextBuilder(String start) {
        builder = new StringBuilder(start);
    }

    public static TextBuilder create(String start) {
        return new TextBuilder(start);
    }

    public TextBuilder append(String s) {
        builder.append(s);
        return this;
    }

    public TextBuilder append(char c) {
        builder.append(c);
        return this;
    }

    public TextBuilder append(int i) {
        builder.append(i);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}

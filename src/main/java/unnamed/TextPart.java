/*
 * A message part holding one text string; toString returns it, and it is null until setText is
 * called.
 */
package unnamed;

/**
 * Message part carrying text.
 */
public class TextPart extends AppMessage implements Content {

    /**
     * Text.
     */
    private String text;

    /**
     * Empty constructor
     */
    public TextPart() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }

}

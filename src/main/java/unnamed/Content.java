package unnamed;

/**
 * Marker interface for message parts with content.
 */
public interface Content {
}

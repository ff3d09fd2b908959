package unnamed;

/**
 * Marker interface for protocol handlers.
 */
public interface ProtocolHandler extends Labeled {
}

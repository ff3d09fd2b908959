/*
 * Callback for connection changes; ReceiveView rebuilds its form on each.
 */
package unnamed;

public interface MessageListener {

    void onChange(TypedConnection c);

}

/*
 * Single-method contract that hands one string message to an implementer.
 */
package callbacks;

public interface Sender {
    void send(String msg);
}

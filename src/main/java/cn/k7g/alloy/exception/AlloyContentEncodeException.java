/*
 * A checked exception for content that cannot be encoded; it carries a message and the underlying
 * cause.
 */
package cn.k7g.alloy.exception;

public class AlloyContentEncodeException extends Exception {
    public AlloyContentEncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}

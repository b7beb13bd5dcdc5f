/*
 * A checked exception for text that cannot be decoded; it keeps the underlying cause.
 */
package cn.k7g.alloy.exception;

public class AlloyContentDecodeException extends Exception {
    public AlloyContentDecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}

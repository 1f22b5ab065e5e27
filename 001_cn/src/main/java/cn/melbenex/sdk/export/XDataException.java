/*
 * A checked exception that carries a message and an integer status code, which is 0 when the
 * one-argument constructor is used.
 */
package cn.melbenex.sdk.export;

public class XDataException extends Exception {
    private int statusCode = 0;

    public XDataException(String message) {
        super(message);
        this.statusCode = 0;
    }

    public XDataException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

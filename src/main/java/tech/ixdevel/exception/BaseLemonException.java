/*
 * Checked exception thrown for rejected arguments, such as a bad URL or appId.
 */
package tech.ixdevel.exception;

public class BaseLemonException extends Exception {

    public BaseLemonException(String message) {
        super(message);
    }
}

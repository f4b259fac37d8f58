/*
 * Checked exception for file handling. Each constructor passes its arguments unchanged to the
 * matching Exception constructor, so callers must declare or catch it.
 */
package com.qualadex.editran.AEB43.exception;

public class FicherosException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public FicherosException() {
        super();
    }
    
    /**
     * Lets the thrower turn off suppression and stack trace capture.
     */
    public FicherosException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
   
    public FicherosException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public FicherosException(String message) {
        super(message);
    }
    
    public FicherosException(Throwable cause) {
        super(cause);
    }
}

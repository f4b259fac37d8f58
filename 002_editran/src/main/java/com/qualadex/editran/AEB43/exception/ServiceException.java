package com.qualadex.editran.AEB43.exception;

/**
 * Checked exception for failures of the services the AEB43 reader relies on, such as opening the
 * input file. The original failure is kept as the cause.
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceException(String message) {
        super(message);
    }
}

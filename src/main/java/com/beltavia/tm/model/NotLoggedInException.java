package com.beltavia.tm.model;

/**
 * Exception thrown when a required user is not logged in.
 * <p>
 * This is usually thrown by the call to
 * {@link com.beltavia.tm.model.IRActivity#startActivity(String, String, int)} when no
 * user is currently logged in on the server.
 *
 * @see com.beltavia.tm.model.IRActivity#startActivity(String, String, int)
 */
public class NotLoggedInException extends Exception {

    private static final long serialVersionUID = 2928234956846124085L;

    /**
     * Default constructor
     */
    public NotLoggedInException() {
        // The message is fixed, so every instance reads the same and carries no user or token
        // detail.
        super("There is no logged in user");
    }
}

// Stand-in for the Facebook SDK's FacebookException (com.facebook): an error a Facebook screen or
// call reports, with its message.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}

package com.pelnevik.btt;

/**
 * The signed-in user, whose cookie goes with every post. The app has no sign-in, so it stays
 * empty.
 */
public class User {

    /**
     * Final with no setter, so getCookie always returns this value.
     */
    private final String cookie = "";

    public String getCookie() {
        return cookie;
    }
}

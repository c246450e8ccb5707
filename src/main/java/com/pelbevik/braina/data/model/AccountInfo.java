package com.pelbevik.braina.data.model;

/**
 * The signed-in account, filled by AccountInfoGrabber.
 */
public class AccountInfo {
    private static String userName = "";

    public static void setUserName(String name) {
        userName = name == null ? "" : name;
    }

    /** A line naming the account, or "" when nobody is signed in. */
    public static String getSummary() {
        return userName.equals("") ? "" : "Account: " + userName;
    }
}

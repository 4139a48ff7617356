/*
 * Static, mutable account-screen settings; the bio and website fields are off by default.
 */
package com.calrozo;

public class AccountUiSettings {
    public static int logoResId;
    public static boolean displayEditBioAndWebsiteFields = false;
}

/*
 * Integer codes for navigation menu rows, compared against adapter positions.
 */
package com.zalrolix.bookshelf.navigation;

public class NavigationMenuTypes {

    public static final int TYPE_PROFILE = 0;
    public static final int TYPE_LOGOUT = 1;
    public static final int TYPE_SECTION = 2;

}

/*
 * Holds the app's custom permission name as a string constant.
 */
package org.teltarel.otaku;

public final class Manifest {

    public static final class permission {
        public static final String otaku = "getui.permission.GetuiService.org.teltarel.otaku";
    }

}

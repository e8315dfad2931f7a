/*
 * Declares the custom permission name string this app's code can refer to.
 */
package com.prinora.yilinna;

public final class Manifest {
    public static final class permission {
        public static final String yilinna = "getui.permission.GetuiService.com.prinora.yilinna";
    }
}

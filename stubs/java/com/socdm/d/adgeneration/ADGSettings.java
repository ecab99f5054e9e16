// Stand-in for the outside ad SDK's settings (AdGeneration): no child-directed setting is made,
// so none is reported.
package com.socdm.d.adgeneration;

public class ADGSettings {
    private static Boolean childDirected;

    public static boolean isSetChildDirected() {
        return childDirected != null;
    }

    public static boolean isChildDirectedEnabled() {
        return Boolean.TRUE.equals(childDirected);
    }
}

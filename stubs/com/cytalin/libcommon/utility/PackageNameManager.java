// Stand-in for the face SDK's PackageNameManager (libcommon): the package under which the SDK
// screens look up their resources by name.
package com.cytalin.libcommon.utility;

public class PackageNameManager {
    private static String packageName;

    public static boolean isPackageNameSet() {
        return packageName != null;
    }

    public static void setPackageName(String name) {
        packageName = name;
    }

    public static String getPackageName() {
        return packageName;
    }
}

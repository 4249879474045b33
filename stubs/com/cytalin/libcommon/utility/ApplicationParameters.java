// Stand-in for the face SDK's ApplicationParameters (libcommon): whether the engine keeps the
// frames of a session (off in a release build).
package com.cytalin.libcommon.utility;

public class ApplicationParameters {
    public static boolean SAVE_IMAGE = false;
}

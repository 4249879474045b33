// Stand-in for the desugar runtime's ThrowableExtension (left in the code by the Android build's
// try-with-resources desugaring): hands on to the Throwable's own printStackTrace.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    public static void printStackTrace(Throwable t) {
        t.printStackTrace();
    }
}

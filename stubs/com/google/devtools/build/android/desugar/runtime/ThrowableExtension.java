// Stand-in for the desugar runtime's ThrowableExtension (added by the Android build tools when
// code is desugared; not served as a library).
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}

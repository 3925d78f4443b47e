package ru.ralretec;

import android.content.Context;

import java.io.Closeable;
import java.io.File;

/** Where the tunnel programs and psiphon's data are, and closing a reader after a failure. */
public final class PsiphonFiles {
    /** System property: a directory holding the programs by plain name (stand-ins: stubs/bin). */
    public static final String BIN_DIR = "joevpn.bin.dir";

    private PsiphonFiles() {
    }

    public static void closeWithCause(Closeable closeable, Throwable cause) {
        kotlin.io.CloseableKt.closeFinally(closeable, cause);
    }

    /** The program called name: by default the app's native library lib<name>.so. */
    public static File getBinary(Context context, String name) {
        String dir = System.getProperty(BIN_DIR);
        return dir != null ? new File(dir, name) : new File(context.getApplicationInfo().nativeLibraryDir, "lib" + name + ".so");
    }

    public static File getPsiphonBinary(Context context) {
        return getBinary(context, "psiphon");
    }

    public static File getPsiphonDataDir(Context context) {
        File dir = new File(context.getFilesDir(), "psiphon");
        dir.mkdirs();
        return dir;
    }
}

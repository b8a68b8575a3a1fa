/* Stand-in for androidx.core (an AAR no registry here serves): the context's own permission state. */
package androidx.core.app;

import android.content.Context;

/**
 * Only checkSelfPermission; the real class has many more helpers.
 */
public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}

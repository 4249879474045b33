// Stand-in for the DormeNix live-body SDK's ResourceUtil: looks a resource up by type and name in
// the app's package.
package com.dormenix.livebodylibrary;

import android.content.Context;

public class ResourceUtil {
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}

/*
 * Turns an implicit service intent into an explicit one by asking the package manager which
 * services match it. A component is set only when exactly one service resolves.
 */
package com.ixmeno.wifimapandreviews.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class ToolsForL {
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resolveInfo =
                context.getPackageManager().queryIntentServices(implicitIntent, 0);
        // Zero or several matches both give null, so callers must handle a null intent.
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }

        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // The copy constructor keeps the action, data and extras of the implicit intent, and only
        // the component is added.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }
}

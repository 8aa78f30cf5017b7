/*
 * Looks up resource ids by name and type in the app's own package through Resources.getIdentifier,
 * with one method per resource type. Each returns 0 when no resource of that name and type exists,
 * so callers must test for 0 before using the id.
 */
package com.obterex.sdk.utils;

import android.content.Context;

import com.obterex.sdk.proguardkeep.Proguard;

public class ResourceUtils implements Proguard{
    public static int getArrayId(Context context, String name) {
        // name is the bare entry name, such as "main" for R.array.main, because the type and
        // package are supplied here.
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    public static int getColorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    public static int getDimenId(Context context, String name) {
        return context.getResources().getIdentifier(name, "dimen", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getStyleId(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }
}

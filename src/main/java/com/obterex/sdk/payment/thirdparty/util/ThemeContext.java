package com.obterex.sdk.payment.thirdparty.util;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

/**
 * Resources of the third-party payment screens, looked up by name in the game's package.
 */
public class ThemeContext {
    private static final ThemeContext instance = new ThemeContext();

    public static ThemeContext getInstance() {
        return instance;
    }

    public int getLoadingWindowLayout() {
        return ResourceUtils.getLayoutId(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_loading_window");
    }

    public int getLoadingWindowBackgroundResource() {
        return ResourceUtils.getDrawableId(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_loading_window_background");
    }
}

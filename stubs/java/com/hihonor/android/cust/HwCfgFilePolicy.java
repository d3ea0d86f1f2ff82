/*
 * A plain stand-in for the phone's vendor framework class HwCfgFilePolicy (config file lookup),
 * used to compile and run under Robolectric. Files resolve under one config root: the Java system
 * property "hnmmi.etc" if set, else "stubs/etc" under the working directory.
 */
package com.hihonor.android.cust;

import java.io.File;

/**
 * Finds the phone's configuration files.
 */
public final class HwCfgFilePolicy {
    private static final String KEY_CONFIG_ROOT = "hnmmi.etc";

    private static final String DEFAULT_CONFIG_ROOT = "stubs/etc";

    private HwCfgFilePolicy() {
    }

    /**
     * Resolves a path under the config root.
     *
     * @param path the path relative to the config root
     * @param type the config type (not used)
     * @return the file if it exists, else null
     */
    public static File getCfgFile(String path, int type) {
        if (path == null) {
            return null;
        }
        String root = System.getProperty(KEY_CONFIG_ROOT);
        if (root == null || root.isEmpty()) {
            root = new File(DEFAULT_CONFIG_ROOT).getAbsolutePath();
        }
        File file = new File(root, path);
        return file.exists() ? file : null;
    }
}

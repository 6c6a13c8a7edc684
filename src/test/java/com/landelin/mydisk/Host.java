package com.landelin.mydisk;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** The device's part that Robolectric leaves out: a mounted primary volume that StatFs can size. */
final class Host {
    private Host() {}

    static File mountPrimaryStorage() {
        File dir = ShadowEnvironment.addExternalDir("emulated/0");
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        int block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / block),
                (int) (dir.getFreeSpace() / block), (int) (dir.getUsableSpace() / block));
        return dir;
    }
}

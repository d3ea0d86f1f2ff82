package com.hihonor.mmitest.items.storage;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.hihonor.mmitest.model.ItemConstant;
import com.hihonor.mmitest.model.MmiBackgroundItem;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.io.IOException;

/**
 * Memory card test, run as a background item: a memory card must be mounted, and test data
 * written to it must read back unchanged.
 */
public class MemoryCardTest extends MmiBackgroundItem {
    private static final String TAG = "MemoryCardTest";

    private static final String TEST_FILE_NAME = "mmi_memory_card_test.txt";

    private static final String TEST_DATA = "MMI memory card test data";

    /**
     * Create a MemoryCardTest object
     *
     * @param itemConstant item constant
     */
    public MemoryCardTest(ItemConstant itemConstant) {
        super(itemConstant);
    }

    /**
     * Checks the memory card and reports the result.
     */
    @Override
    public void startProcess() {
        MmiLog.info(TAG, "startProcess, MemoryCardTest thread is started");
        updateTestItemInfo(this, MmiConstants.STATE_TEST_TESTING,
                MmiErrorCode.BACKGROUND_TEST_ITEM_INIT_RESULT, null);
        int result = checkMemoryCard(mContext);
        if (result == MmiErrorCode.SUCCESS) {
            updateTestItemInfo(this, MmiConstants.STATE_TEST_SUCCESS, MmiErrorCode.SUCCESS, null);
        } else {
            updateTestItemInfo(this, MmiConstants.STATE_TEST_FAIL, result, null);
        }
        MmiLog.info(TAG, "startProcess, MemoryCardTest thread is done, result: ", result);
    }

    /**
     * Finds a mounted memory card and checks that test data written to it reads back unchanged.
     * Shared with {@link MemoryCardForegroundTest}.
     *
     * @param context a context to get the storage manager from
     * @return 0 on success, 702001101 without a mounted card, 702001102 when the data read back
     *         does not match
     */
    static int checkMemoryCard(Context context) {
        StorageManager storageManager = context == null
                ? null : (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) {
            MmiLog.error(TAG, "checkMemoryCard fail, storage manager is null");
            return MmiErrorCode.MEMORY_CARD_NOT_MOUNTED;
        }
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            if (MmiCommonUtil.isMemoryCardMounted(storageManager, volume)) {
                return isReadBackMatched(volume.getDirectory())
                        ? MmiErrorCode.SUCCESS : MmiErrorCode.MEMORY_CARD_READ_DATA_NOT_MATCH;
            }
        }
        MmiLog.error(TAG, "checkMemoryCard fail, no memory card is mounted");
        return MmiErrorCode.MEMORY_CARD_NOT_MOUNTED;
    }

    private static boolean isReadBackMatched(File directory) {
        if (directory == null) {
            MmiLog.error(TAG, "isReadBackMatched fail, the card has no directory");
            return false;
        }
        File testFile = new File(directory, TEST_FILE_NAME);
        try {
            // MmiFileUtil writes only to a file that exists already.
            if (!testFile.exists() && !testFile.createNewFile()) {
                MmiLog.error(TAG, "isReadBackMatched fail, test file is not created");
                return false;
            }
        } catch (IOException | SecurityException e) {
            MmiLog.error(TAG, "isReadBackMatched fail, test file can not be created");
            return false;
        }
        boolean isMatched = MmiFileUtil.writeFile(testFile.getPath(), TEST_DATA)
                && TEST_DATA.equals(MmiFileUtil.readFile(testFile.getPath()));
        MmiFileUtil.deleteFile(testFile);
        MmiLog.info(TAG, "isReadBackMatched: ", isMatched);
        return isMatched;
    }
}

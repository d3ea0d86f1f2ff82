/*
 * Entry activity that runs the base setup, selects the factory backup-board test type and then
 * initializes the session through MmiCommonUtil.
 */
package com.hihonor.mmitest;

import android.os.Bundle;

import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;

public class MMITestBackupBoard extends MmiEntranceBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiCommonUtil.setMmiTestType(MmiConstants.MMI_TYPE_FACTORY_BACKUP_BOARD);
        MmiCommonUtil.initMmi(this);
    }
}

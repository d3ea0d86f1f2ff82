package com.hihonor.mmitest.items.sensor;

import com.hihonor.mmitest.MmiPhone;
import com.hihonor.mmitest.MmiTestBase;

/** Base of the sensor item tests: opens an item from the single item menu. */
abstract class SensorTestBase extends MmiTestBase {
    /** Opens the single item menu and taps the item of that title. */
    MmiPhone open(String title) {
        return mPhone.dial("121314").tap(title);
    }
}

package com.hihonor.mmitest.items.audio;

import com.hihonor.mmitest.MmiTestBase;

/** Base of the audio item tests: opens an item from the single item menu. */
public abstract class AudioItemsTestBase extends MmiTestBase {
    /** Opens the single item menu and taps the item of that title. */
    protected void open(String title) {
        mPhone.dial("121314").advance(1000L).tap(title);
    }
}

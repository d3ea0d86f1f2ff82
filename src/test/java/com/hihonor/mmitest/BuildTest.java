package com.hihonor.mmitest;

import static org.junit.Assert.assertEquals;

import com.hihonor.mmitest.controller.MmiNativeManager;

import org.junit.Test;

/** The build's own joins: manifest, generated resources and the native stand-in, as the app starts. */
public class BuildTest extends MmiTestBase {
    /** The secret code opens the manual entry, which shows the welcome screen from the packaged resources. */
    @Test
    public void entryStartsWithResourcesAndNativeLibrary() {
        mPhone.dial("2845").advance(100L);
        assertEquals("Welcome", mPhone.top().getTitle().toString());
        assertEquals("ROBO_PHONE_STANDARD", MmiNativeManager.getManufactureFileName());
    }
}

/*
 * Checks NFC tag reading with a tag technology set by a system property. initParameters marks the
 * test as running in runtime.nfc.test, registers for adapter state broadcasts, and builds a
 * PendingIntent back to this activity. Each onResume either enables foreground dispatch when NFC
 * is already on, or posts a message that turns NFC on, after which the STATE_ON broadcast enables
 * dispatch. A read tag arrives in onNewIntent, where its tech list is matched against
 * nfc.mmitest.tech to pass the item or record a mismatch. stopTestItem undoes the setup once: it
 * resets the property, disables dispatch and the adapter, and unregisters the receiver.
 */
package com.hihonor.mmitest.items.connectivity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.widget.TextView;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.controller.MmiItemManager;
import com.hihonor.mmitest.items.BaseActivity;
import com.hihonor.mmitest.utils.MmiErrorCode;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.Locale;

/**
 * This class is used for verifying NFC function.
 *
 */
public class NfcTest extends BaseActivity {
    private static final String TAG = "NfcTest";

    private static final int MSG_ENABLE_NFC = 2; // Message to enable NFC.

    private static final String NFC_TEST_START = "1"; // start nfc test.

    private static final String NFC_TEST_FINISH = "0"; // finish nfc test.

    /**
     * Set to the start value in initParameters and back to the finish value in stopTestItem.
     */
    private static final String NFC_TEST_EXTRA = "runtime.nfc.test"; // system property for nfc test state.

    /**
     * Names the tech a tag must offer; when it is missing or blank, any new intent ends the test
     * with RESULT_OK.
     */
    private static final String PROP_NFC_TEST_TECH = "nfc.mmitest.tech"; // nfc MMI test tech.

    private TextView mTextView = null; // Text view.

    /**
     * Built in initParameters and passed to enableForegroundDispatch; it is null until then.
     */
    private PendingIntent pendingIntent = null; // Pending intent.

    private NfcAdapter mNfcAdapter = null; // NFC adapter.

    /**
     * Set once by stopTestItem; it also keeps onResume from restarting reading.
     */
    private boolean mIsTestStopped = false; // mark: is this test stopped.

    /**
     * Keeps the receiver from being registered twice or unregistered when it was never registered.
     */
    private boolean mIsReceiverRegistered = false; // mark: is receiver registered.

    /**
     * Turns NFC on when startReadCard posts the message. A false result records
     * NFC_ENABLE_NFC_FAIL; on success, reading waits for the STATE_ON broadcast.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage, msg is null");
                return;
            }
            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);
            switch (msg.what) {
                case MSG_ENABLE_NFC:
                    if (mNfcAdapter == null) {
                        MmiLog.error(TAG, "handleMessage, mNfcAdapter is null");
                        return;
                    }
                    boolean isSuccess = mNfcAdapter.enable();
                    MmiLog.info(TAG, "handleMessage, isSuccess: ", isSuccess);
                    if (!isSuccess) {
                        MmiItemManager.setTestResult(NfcTest.this, MmiErrorCode.NFC_ENABLE_NFC_FAIL);
                        return;
                    }
                    break;
                default:
                    MmiLog.error(TAG, "handleMessage, do not support this message");
                    break;
            }
        }
    };

    /**
     * A missing state extra defaults to STATE_OFF, which handleNfcStateChanged ignores.
     */
    private BroadcastReceiver mNfcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                MmiLog.error(TAG, "onReceive fail, intent is null");
                return;
            }
            String action = intent.getAction();
            if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(action)) {
                int newState = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                MmiLog.info(TAG, "onReceive, newState: ", newState);
                handleNfcStateChanged(newState);
            } else {
                MmiLog.error(TAG, "onReceive fail, illegal action");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmiItemManager.clearTestResult(this);
        if (initParameters()) {
            MmiLog.info(TAG, "onCreate, init test parameter success");
        } else {
            MmiLog.error(TAG, "onCreate, init test parameter fail");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsTestStopped) {
            MmiLog.error(TAG, "onResume, test has stopped, just return");
            return;
        }
        startReadCard();
    }

    @Override
    protected void stopTestItem() {
        super.stopTestItem();
        if (mIsTestStopped) {
            MmiLog.info(TAG, "stopTestItem, test has stopped, just return");
            return;
        }
        mIsTestStopped = true;
        // The property is reset before the adapter null check, so it is reset even when no adapter
        // exists.
        SystemProperties.set(NFC_TEST_EXTRA, NFC_TEST_FINISH); // set prop for nfc test close.
        mHandler.removeMessages(MSG_ENABLE_NFC);
        if (mNfcAdapter == null) {
            MmiLog.error(TAG, "stopTestItem, mNfcAdapter is null");
            return;
        }
        boolean isNfcEnabled = mNfcAdapter.isEnabled();
        if (isNfcEnabled && isResumed()) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
        boolean isNfcClosed = mNfcAdapter.disable();
        MmiLog.info(TAG, "stopTestItem, isNfcClosed: ", isNfcClosed);
        if (mIsReceiverRegistered) {
            unregisterReceiver(mNfcReceiver);
            mIsReceiverRegistered = false;
        }
    }

    @Override
    protected void pressPowerKeyDown() {
        super.pressPowerKeyDown();
        stopTestItem();
        MmiItemManager.setTestResult(this, MmiErrorCode.NFC_POWER_KEY_IS_PRESSED,
            this.getString(R.string.press_power_key_failed));
    }

    @Override
    protected void startNextTestItem() {
        super.startNextTestItem();
        if (MmiItemManager.isTestFinished()) {
            MmiLog.info(TAG, "startNextTestItem, NfcTest is finished.");
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showUncompletedToast();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) { // null protection.
            MmiLog.error(TAG, "onNewIntent, intent is null");
            return;
        }
        MmiLog.info(TAG, "onNewIntent, action: ", intent.getAction());

        String specNfcTechProp = SystemProperties.get(PROP_NFC_TEST_TECH, null); // nfc proc(MMI tech) from prop.
        if (specNfcTechProp == null || specNfcTechProp.trim().length() <= 0) {
            stopTestItem();
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        //get tag information from intent.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (isTagProcessable(specNfcTechProp, tag)) {
            // Clears an earlier mismatch result, so a correct tag can still pass after a wrong
            // one.
            MmiItemManager.clearTestResult(this);
            MmiItemManager.setTestFinished();
            startNextTestItem();
        } else {
            MmiItemManager.setTestResult(this, MmiErrorCode.NFC_TECH_TYPE_MISMATCH,
                this.getString(R.string.nfc_tech_tag_mismatch));
        }
    }

    // Initialize parameters.
    private boolean initParameters() {
        SystemProperties.set(NFC_TEST_EXTRA, NFC_TEST_START); // set prop for nfc test open.
        setContentView(R.layout.item_info);
        mTextView = findViewById(R.id.message);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (mTextView == null || mNfcAdapter == null) {
            MmiLog.error(TAG, "initParameters, mTextView or mNfcAdapter is null");
            setProcessFailed(MmiErrorCode.FAIL_BY_SOFTWARE_ERROR);
            return false;
        }

        MmiLog.info(TAG, "initParameters");
        mTextView.setText(getResources().getString(R.string.nfc_init_wait));

        // Deliver tag intents to this activity.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

        if (!mIsReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
            registerReceiver(mNfcReceiver, intentFilter);
            mIsReceiverRegistered = true;
        }
        return true;
    }

    // Start read card.
    private void startReadCard() {
        if (mNfcAdapter == null) { // null protection.
            MmiLog.error(TAG, "startReadCard, mNfcAdapter is null");
            return;
        }
        boolean isNfcEnabled = mNfcAdapter.isEnabled();
        MmiLog.info(TAG, "startReadCard, isNfcEnabled: ", isNfcEnabled);
        if (isNfcEnabled) {
            handleNfcStateChanged(NfcAdapter.STATE_ON);
        } else {
            // open nfc.
            mHandler.sendEmptyMessage(MSG_ENABLE_NFC);
        }
    }

    // Determines if a Tag from NFC field is processable by this test app.
    private boolean isTagProcessable(String specNfcTechProp, Tag tag) {
        if (tag == null) {
            MmiLog.error(TAG, "isTagProcessable, tag is null");
            return false;
        }

        MmiLog.info(TAG, "isTagProcessable, specNfcTechProp: ", specNfcTechProp);
        // lowercase specNfcTechProp to match the tech names returned by getTechList().
        String lowerCaseNfcTechProp = specNfcTechProp.trim().toLowerCase(Locale.ROOT);
        String[] techList = tag.getTechList(); // get the nfc tags tech list.
        for (String tech : techList) {
            MmiLog.info(TAG, "isTagProcessable, tech: ", tech);
            if (tech == null) { // null protection.
                continue;
            }

            // lowercase tech to meet the specNfcTechProp's style(e.g. "nfca").
            String lowerCaseTech = tech.toLowerCase(Locale.ROOT);

            // tech names carry a common prefix, so the name after the last dot is matched.
            if (lowerCaseTech.equals(lowerCaseNfcTechProp) || lowerCaseTech.endsWith("." + lowerCaseNfcTechProp)) {
                MmiLog.info(TAG, "isTagProcessable, NFC tech match, tech: ", tech);
                return true;
            }
        }
        return false;
    }

    // Handle NFC state changed.
    private void handleNfcStateChanged(int newState) {
        if (mTextView == null || mNfcAdapter == null) { // nullprotection.
            MmiLog.error(TAG, "handleNfcStateChanged fail, mTextView or mNfcAdapter is null");
            return;
        }

        switch (newState) {
            case NfcAdapter.STATE_ON: // STATE_ON: NFC is on, set to read.
                MmiLog.warn(TAG, "handleNfcStateChanged, NFC state on");
                mTextView.setText(getResources().getString(R.string.nfc_test_read));
                if (isResumed()) {
                    mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
                } else {
                    MmiLog.error(TAG, "handleNfcStateChanged, activity is not resumed");
                }
                break;
            default:
                MmiLog.warn(TAG, "handleNfcStateChanged ignore, newState: ", newState);
                break;
        }
    }

    // Set test process failed.
    private void setProcessFailed(int errorCode) {
        MmiLog.error(TAG, "setProcessFailed, errorCode: ", errorCode);
        stopTestItem();
        MmiItemManager.setTestResult(this, errorCode);
    }
}

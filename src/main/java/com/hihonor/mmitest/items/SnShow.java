/*
 * Shows the device serial as a QR code, or an error notice when the value cannot be read or
 * encoded. The back button returns RESULT_CANCELED to the caller and closes the screen. A
 * five-minute timer is armed in onResume and cancelled in onPause, and when it fires ScreenSaver
 * is started; closing the saver resumes this activity and arms a new timer.
 */
package com.hihonor.mmitest.items;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hihonor.android.manufacture.ManufactureNativeUtils;
import com.hihonor.mmitest.R;
import com.hihonor.mmitest.utils.MmiLog;
import com.hihonor.mmitest.utils.MmiQrCode;

import java.util.Optional;

public class SnShow extends BaseActivity {
    private static final int MSG_SCREEN_SAVER = 1;

    /**
     * Passed to getDeviceInfo to choose which device value becomes the QR content.
     */
    private static final int SN = 1;

    /**
     * 300000 ms, so five minutes of foreground time pass before the screen saver starts.
     */
    private static final long SHOW_SCREEN_SAVER_DELAY_TIME = 300000;

    private static final String TAG = "SnShow";

    private ImageView mQrCodeImageView = null;

    private Button mBackButton = null;

    private TextView mQrErrorNotice = null;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);

            if (msg.what == MSG_SCREEN_SAVER) {
                Intent intent = new Intent(SnShow.this, ScreenSaver.class);
                MmiLog.info(TAG, "handleMessage, start screen saver");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    MmiLog.error(TAG, "handleMessage fail, no ScreenSaver found");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MmiLog.info(TAG, "onCreate");

        setContentView(R.layout.sn_info);

        // Any missing view stops onCreate before the back listener and QR setup, leaving the
        // screen without either.
        mBackButton = findViewById(R.id.back_button);
        if (mBackButton == null) {
            MmiLog.error(TAG, "onCreate fail, mBackButton is null");
            return;
        }

        mQrErrorNotice = findViewById(R.id.qr_error_notice);
        if (mQrErrorNotice == null) {
            MmiLog.error(TAG, "onCreate fail, mQRErrorNotice is null");
            return;
        }

        mQrCodeImageView = findViewById(R.id.image_QRCode);
        if (mQrCodeImageView == null) {
            MmiLog.error(TAG, "onCreate fail, mQRCodeImageView is null");
            return;
        }

        mBackButton.setOnClickListener(v -> {
            if (mBackButton == null) {
                MmiLog.error(TAG, "onClick, mBackButton is null");
                return;
            }

            MmiLog.info(TAG, "onClick");

            // Disabled first so that repeated taps cannot set the result twice; RESULT_CANCELED
            // makes MmiResult show its dialog again.
            mBackButton.setEnabled(false);
            setResult(RESULT_CANCELED);
            finish();
        });

        initLayout();
    }

    private void initLayout() {
        // Starts empty, so any failure in the try block leaves it empty and the finally block
        // shows the error notice.
        Optional<Bitmap> qrCodeBitmap = Optional.empty();
        try {
            String qrCodeContent = ManufactureNativeUtils.getDeviceInfo(SN);
            qrCodeBitmap = MmiQrCode.generateQrCodeBitmap(qrCodeContent, this);
        } catch (SecurityException e) {
            MmiLog.error(TAG, "disallowed call");
        } catch (Exception e) {
            MmiLog.error(TAG, "error occur when get the info for sn or qr code ");
        } finally {
            // Show the QR code when it was generated, otherwise the error notice
            if (qrCodeBitmap.isPresent()) {
                mQrCodeImageView.setImageBitmap(qrCodeBitmap.get());
            } else {
                mQrErrorNotice.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MmiLog.info(TAG, "onResume");

        // Armed again on each resume, and since onPause removes it, only unbroken foreground time
        // counts toward the delay.
        mHandler.sendEmptyMessageDelayed(MSG_SCREEN_SAVER, SHOW_SCREEN_SAVER_DELAY_TIME);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MmiLog.info(TAG, "onPause");

        // Removing the message here also keeps a second ScreenSaver from starting while one
        // already covers this activity.
        mHandler.removeMessages(MSG_SCREEN_SAVER);
    }
}

package com.hihonor.mmitest.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.model.MmiBackgroundItem;

import java.io.UnsupportedEncodingException;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * MMI QR code utils
 *
 */
public class MmiQrCode {
    // qr code version default
    private static final String QR_VERSION = "01";

    // failure rounds field written for each error code
    private static final String QR_FAILURE_ROUNDS = "NA";

    // failure count field written for each error code
    private static final String QR_FAILURE_NUM = "001";

    /**
     * Quiet-zone margin around the QR code.
     */
    private static final int FLAG_SHOWN_QR_MARGIN = 1;

    /**
     * This is the printed QR edge length in millimetres. Watches use the smaller size.
     */
    private static final int QR_SIZE = 20;

    private static final int QR_SIZE_WATCH = 10;

    // Tag
    private static final String TAG = "MmiQrCode";

    private MmiQrCode() {
    }

    /**
     * Generate qr code bitmap according to string.
     *
     * @param content data
     * @param activity activity
     * @return bitmap of test result
     */
    public static Optional<Bitmap> generateQrCodeBitmap(String content, Activity activity) {
        if (TextUtils.isEmpty(content) || (activity == null)) {
            MmiLog.error(TAG, "generateQrCodeBitmap, content is null or activity is null");
            return Optional.empty();
        }
        BitMatrix matrix = null;
        try {
            QRCodeWriter writer = new QRCodeWriter();
            boolean isWatch = MmiCommonUtil.isWatch(MmiCommonUtil.getAppContext());
            int qr_size = isWatch ? QR_SIZE_WATCH : QR_SIZE;
            int pxValue = convertMmToPixel(qr_size, activity);
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // Level H can recover up to about 30% damaged codewords, at the cost of a denser code.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // The quiet zone is one module wide, instead of the library default of four.
            hints.put(EncodeHintType.MARGIN, FLAG_SHOWN_QR_MARGIN);
            // Re-decoding the UTF-8 bytes as ISO-8859-1 maps each byte to one char. The writer's
            // default ISO-8859-1 encoding then stores the original UTF-8 bytes unchanged. Width
            // and height are minimums: the matrix can be larger if the code needs more modules.
            matrix = writer.encode(new String(content.getBytes("UTF-8"), "ISO-8859-1"), BarcodeFormat.QR_CODE, pxValue,
                    pxValue, hints);
        } catch (UnsupportedEncodingException e) {
            MmiLog.error(TAG, "generateQrCodeBitmap, unsupported encoding error");
        } catch (WriterException e) {
            MmiLog.error(TAG, "generateQrCodeBitmap, writer error");
        }
        // A failed encode leaves matrix null, which becomes an empty Optional.
        return bitMatrix2Bitmap(matrix);
    }

    /**
     * Show a QR code built from the error codes of the failed items.
     *
     * @param activity activity
     * @param bgItemList result list
     * @param imageViewId id of the QR code image view
     * @param textViewId id of the error hint text view
     */
    public static void showQrCodeImage(Activity activity, List<MmiBackgroundItem> bgItemList, int imageViewId,
            int textViewId) {
        if ((activity == null) || (bgItemList == null)) {
            MmiLog.error(TAG, "showQrCodeImage fail, activity or items is null");
            return;
        }
        MmiLog.debug(TAG, "showQrCodeImage");
        ImageView qrCodeImageView = activity.findViewById(imageViewId);
        TextView qrErrorView = activity.findViewById(textViewId);

        if ((qrCodeImageView == null) || (qrErrorView == null)) {
            MmiLog.error(TAG, "showQrCodeImage fail, component view is null");
            return;
        }

        StringBuilder qrContent = new StringBuilder();
        // Error entries are collected separately because the header carries their count, which is
        // known only after the loop.
        StringBuilder qrContentErrorCodePart = new StringBuilder();
        int errorCodeCount = 0;

        // Null items are skipped and not counted.
        for (MmiBackgroundItem bgMmiBackgroundItem : bgItemList) {
            if (bgMmiBackgroundItem == null) {
                MmiLog.warn(TAG, "showQrCodeImage ignore, item is null");
                continue;
            }
            if (bgMmiBackgroundItem.getItemState() == MmiConstants.STATE_TEST_FAIL
                    && (bgMmiBackgroundItem.getItemErrorCode() != MmiErrorCode.FAIL_BY_SOFTWARE_ERROR)) {
                errorCodeCount++;
                qrContentErrorCodePart.append(generateQrErrorCodeContent(bgMmiBackgroundItem.getItemErrorCode()));
            }
        }

        // With no qualifying items, neither view changes. If encoding fails, the hint view is
        // shown instead of an image.
        if (errorCodeCount != 0) {
            qrContent.append(generateQrCommonContent(errorCodeCount));
            qrContent.append(qrContentErrorCodePart);
            Optional<Bitmap> qrCodeBitmap;
            qrCodeBitmap = generateQrCodeBitmap(qrContent.toString(), activity);
            if (qrCodeBitmap.isPresent()) {
                qrCodeImageView.setImageBitmap(qrCodeBitmap.get());
            } else {
                qrErrorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Generate QR final information
     *
     * @param errorCodeCount errorCodeCount
     * @return common content
     */
    public static String generateQrCommonContent(int errorCodeCount) {
        MmiLog.debug(TAG, "generateQrCommonContent, errorCodeCount: ", errorCodeCount);
        String index = MmiNativeManager.covertIndexToQrIndex(
                MmiNativeManager.covertTypeToIndex(MmiCommonUtil.getMmiTestType()));
        // The header format is "01|<bsn>|<index>|NN;". %02d pads to at least two digits: 3 becomes
        // "03", and 120 stays "120".
        return (QR_VERSION + "|") + MmiNativeManager.getBsn() + "|" + index + "|" + String.format(
                Locale.ENGLISH, "%02d", errorCodeCount) + ";";
    }

    /**
     * Generate QR error information
     *
     * @param errorCode Test error code
     * @return errorCode content
     */
    public static String generateQrErrorCodeContent(int errorCode) {
        MmiLog.debug(TAG, "generateQrErrorCodeContent, errorCode: ", errorCode);
        // There is one entry per failed item; for example, code 1234 becomes "1234|NA|001;".
        // Entries are joined only by their trailing ';'.
        return (Integer.toString(errorCode) + "|")
                + QR_FAILURE_ROUNDS + "|"
                + QR_FAILURE_NUM + ";";
    }

    /**
     * Convert mm value to pixel value
     *
     * Base on current system to calculation the screen dpi and px density,
     * than transfer the given mm value to pixel value for a given screen configuration.
     *
     * @param mmValue mmValue
     * @param activity activity
     * @return pxValue
     */
    private static int convertMmToPixel(int mmValue, Activity activity) {
        MmiLog.debug(TAG, "convertMmToPixel, mm: ", mmValue);
        // The cast truncates. For example, 20 mm at 420 dpi is about 330.7 px and becomes 330.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mmValue,
                activity.getResources().getDisplayMetrics());
    }

    /**
     * Convert QR code BitMatrix to bitmap
     *
     * Set dark pixels where the bit matrix is set and white pixels elsewhere.
     *
     * @param matrix BitMatrix
     * @return qrCode bitmap
     */
    private static Optional<Bitmap> bitMatrix2Bitmap(BitMatrix matrix) {
        if (matrix == null) {
            MmiLog.error(TAG, "bitMatrix2Bitmap fail, matrix is null");
            return Optional.empty();
        }
        MmiLog.debug(TAG, "bitMatrix2Bitmap");

        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        // The array is row-major, as setPixels expects with stride matrixWidth. In a 300-wide
        // matrix, x=2 and y=1 land at index 302.
        int[] data = new int[matrixWidth * matrixHeight];
        for (int x = 0; x < matrixWidth; x++) {
            for (int y = 0; y < matrixHeight; y++) {
                // Set modules are dark grey (48, 48, 48) rather than pure black.
                int color = (matrix.get(x, y)) ? Color.rgb(48, 48, 48) : Color.WHITE;
                data[y * matrixWidth + x] = color;
            }
        }
        // RGB_565 has no alpha and uses 2 bytes per pixel, half of ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.RGB_565);
        if (bitmap == null) {
            MmiLog.error(TAG, "bitMatrix2Bitmap fail, bitmap is null");
            return Optional.empty();
        }
        bitmap.setPixels(data, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return Optional.ofNullable(bitmap);
    }
}

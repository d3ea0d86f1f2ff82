/*
 * Runs a depth autofocus camera test and, when started without a camera mask, draws four focus
 * markers over the preview. The constructor parses an XML file into mFocusPositionList twice, once
 * with the m1/n1 attribute pair and once with m2/n2. performOnStart configures the feature
 * manager; on the single-camera path it posts a message so the handler later runs
 * setFocusPosition. performOnStop resets the manager and posts the message that hides the markers.
 * The caller supplies the marker ImageViews, and the views are positioned by padding, with the
 * view array and the area list indexed in parallel.
 */
package com.hihonor.mmitest.model.camerafeatures;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.os.Message;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;

import com.hihonor.mmitest.model.AutoFitTextureView;
import com.hihonor.mmitest.model.FocusArea;
import com.hihonor.mmitest.model.XmlParserUtil;
import com.hihonor.mmitest.model.interfaces.CameraFeatureActionCallBack;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DepthAFFeature.
 *
 */
public class DepthAfFeature extends CameraFeatureCommon {
    /**
     * Element name whose attributes hold the focus data; each element with this name adds one
     * FocusArea on each readFocusPosition pass.
     */
    private static final String CONF_FILE_TAG = "Mode";

    /**
     * Attribute names, compared ignoring case, for the x and y factors of the two key sets. m1/n1
     * are read first and m2/n2 second, which fixes their order in mFocusPositionList.
     */
    private static final String X1_POSITION_KEY = "m1";

    private static final String X2_POSITION_KEY = "m2";

    private static final String Y1_POSITION_KEY = "n1";

    private static final String Y2_POSITION_KEY = "n2";

    /**
     * Attribute names for the marker size in pixels, parsed as ints and shared by both key sets.
     */
    private static final String AREA_WIDTH_KEY = "rectWidth";

    private static final String AREA_HEIGHT_KEY = "rectHeight";

    /**
     * Resolved once when the class loads; each readFocusPosition call parses this whole file
     * again.
     */
    private static final String FOCUS_CONF_FILE_PATH
            = MmiFileUtil.getMmiResourceBasePath("camera/dcvalidation.xml");

    /**
     * Handler message ids handled in processMessage. performOnStart and performOnStop post them,
     * and removeMessages drops them.
     */
    private static final int MSG_SET_FOCUS_POSITION = 0;

    private static final int MSG_REMOVE_FOCUS_POSITION = 1;

    /**
     * Number of focus positions shown on the screen.
     */
    private static final int DEPTH_AF_FOCUS_POSITION_COUNT = 4;

    /**
     * Divisor used to take half of a size.
     */
    private static final int SCREEN_SIZE_HALF_VALUE_RATE = 2;

    /**
     * Default capacity of the hint images and the focus position list.
     */
    private static final int HINT_IMAGE_DEFAULT_CAPACITY = 8;

    /**
     * The constructor replaces this initial array with its argument, which may be null; view i
     * shows the area at index i of mFocusPositionList.
     */
    private ImageView[] mPositionImages = new ImageView[HINT_IMAGE_DEFAULT_CAPACITY];
    private List<FocusArea> mFocusPositionList
            = new ArrayList<>(HINT_IMAGE_DEFAULT_CAPACITY);
    /**
     * Screen size in pixels from the caller, used to turn a marker position into padding on each
     * side of the view.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    /**
     * The construction method of DepthAfFeature.
     *
     * @param indicateImages the array of the Indication image view
     * @param screenWidth the screen width of the device
     * @param screenHeight the screen height of the device
     * @param callback the callback that handles the action when test result is got
     */
    public DepthAfFeature(ImageView[] indicateImages, int screenWidth, int screenHeight,
            CameraFeatureActionCallBack callback) {
        super(2, callback);
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mPositionImages = indicateImages;
        // Two passes over the same file, and each Mode element adds one area per pass. With two
        // elements the list becomes [mode0 m1/n1, mode1 m1/n1, mode0 m2/n2, mode1 m2/n2].
        readFocusPosition(X1_POSITION_KEY, Y1_POSITION_KEY);
        readFocusPosition(X2_POSITION_KEY, Y2_POSITION_KEY);
    }

    /**
     * The construction method of DepthAfFeature.
     *
     * @param indicateImage the array of the Indication image view
     * @param screenWidth the screen width of the device
     * @param screenHeight the screen height of the device
     */
    public DepthAfFeature(ImageView[] indicateImage, int screenWidth, int screenHeight) {
        // Passes a null callback to the main constructor.
        this(indicateImage, screenWidth, screenHeight, null);
    }

    @Override
    protected void performOnStart(boolean isStartWithCameraId) {
        super.performOnStart(isStartWithCameraId);
        // With a camera mask, the crop regions for that mask are fetched and set before the
        // multi-camera depth AF state; no focus markers are shown on this path.
        if (isStartWithCameraId) {
            Rect cropRegion = mCameraFeaturesManager.getHdcCropRegionByMultiCameraId(
                    mCameraIdMask);
            Rect subScalerCropRegion = mCameraFeaturesManager
                    .getHdcSubScalerCropRegionByMultiCameraId(mCameraIdMask);
            mCameraFeaturesManager.setMultiCameraMask(mCameraIdMask);
            mCameraFeaturesManager.setCameraCropRegion(cropRegion);
            mCameraFeaturesManager.setCameraSubScalerCropRegion(subScalerCropRegion);
            mCameraFeaturesManager.setMultiCameraDepthAfState(mFeatureRunningMode);
        } else {
            // Marker placement is queued on mHandler rather than done here, so the views change
            // only when the handler runs processMessage.
            Message.obtain(mHandler, MSG_SET_FOCUS_POSITION).sendToTarget();
            mCameraFeaturesManager.setDepthAfState(mFeatureRunningMode);
        }
    }

    @Override
    protected void performOnStop() {
        super.performOnStop();
        // Clears both crop regions and writes 0 to the depth AF state whichever start path was
        // used, then queues hiding of the markers.
        mCameraFeaturesManager.setCameraCropRegion(null);
        mCameraFeaturesManager.setCameraSubScalerCropRegion(null);
        mCameraFeaturesManager.setDepthAfState((byte) 0);
        Message.obtain(mHandler, MSG_REMOVE_FOCUS_POSITION).sendToTarget();
    }

    @Override
    protected Size getPictureSize() {
        // Uses the HDC JPEG size lookup for the current camera mask.
        return mCameraFeaturesManager.getHdcAvailableJpegSize(mCameraIdMask);
    }

    @Override
    protected int getFeatureErrorCode(int baseErrorCode, byte cameraMask, int validateResult) {
        // The offset 105 is added regardless of cameraMask and validateResult.
        return (baseErrorCode + 105);
    }

    @Override
    public int performCmd(int command, int parameter) {
        MmiLog.info(mLogTag, "performCmd, control: ", command, ", parameter: ", parameter);
        // No command is handled; every call only logs and returns -2.
        return -2;
    }

    @Override
    public int getResult(CaptureResult result) {
        // Without a manager the result is UNDEFINED_RESULT_VALUE; otherwise the manager evaluates
        // the capture result with argument 2.
        if (mCameraFeaturesManager == null) {
            MmiLog.error(mLogTag, "getResult fail, mCameraFeaturesManager is null");
            return CameraConstants.UNDEFINED_RESULT_VALUE;
        }
        return mCameraFeaturesManager.getCameraFeatureTestResult(result, 2);
    }

    @Override
    protected void processMessage(Message msg) {
        if (msg == null) {
            MmiLog.error(mLogTag, "processMessage, msg is null");
            return;
        }
        MmiLog.info(mLogTag, "processMessage, message id: ", msg.what);
        switch (msg.what) {
            case MSG_START_TEST_WITH_NEW_PARAMETER:
                // msg.obj must be a non-null Byte, or the unboxing cast fails.
                byte cameraIdMask = (Byte) msg.obj;
                startTestWithNewParameter(cameraIdMask);
                break;
            case MSG_SET_FOCUS_POSITION:
                setFocusPosition();
                break;
            case MSG_REMOVE_FOCUS_POSITION:
                removeFocusPosition();
                break;
            default:
                break;
        }
    }

    @Override
    protected void removeMessages() {
        super.removeMessages();
        // Drops queued marker messages as well as the base class ones, so no pending show or hide
        // runs after this call.
        mHandler.removeMessages(MSG_REMOVE_FOCUS_POSITION);
        mHandler.removeMessages(MSG_SET_FOCUS_POSITION);
    }

    private void setFocusPosition() {
        if (mCameraFeaturesManager == null) {
            MmiLog.error(mLogTag, "setFocusPosition fail, mCameraFeaturesManager is null");
            return;
        }
        // Falls back to CameraConstants.DEFAULT_SIZE when there is no preview surface, and markers
        // are then placed for that size.
        AutoFitTextureView textureView = mCameraFeaturesManager.getPreviewSurface();
        int surfaceWidth = CameraConstants.DEFAULT_SIZE.getWidth();
        int surfaceHeight = CameraConstants.DEFAULT_SIZE.getHeight();
        if (textureView != null) {
            surfaceWidth = textureView.getWidth();
            surfaceHeight = textureView.getHeight();
        }
        MmiLog.info(mLogTag,
                "setFocusPosition, screen width: ", mScreenWidth,
                ", screen height: ", mScreenHeight,
                ", surface width: ", surfaceWidth,
                ", surface height: ", surfaceHeight);
        try {
            // Reads exactly four entries. If the list holds fewer, get throws
            // IndexOutOfBoundsException, which is caught below after the earlier markers are
            // already shown.
            for (int index = 0; index < DEPTH_AF_FOCUS_POSITION_COUNT; index++) {
                FocusArea area = mFocusPositionList.get(index);
                if (area == null) {
                    MmiLog.error(mLogTag, "The FocusArea is null");
                    continue;
                }
                int halfWidth = area.getWidth() / SCREEN_SIZE_HALF_VALUE_RATE;
                int halfHeight = area.getHeight() / SCREEN_SIZE_HALF_VALUE_RATE;
                // x is the vertical screen position: half the height the surface leaves unused is
                // added before scaling by the area factor. Example: screen 1080x2340, surface
                // 1080x1440, area x 0.5 and y 0.25 give x = 450 + 720 = 1170 and y = 270.
                float x = mScreenHeight - surfaceHeight;
                x = x / SCREEN_SIZE_HALF_VALUE_RATE + surfaceHeight * area.getX();
                float y = surfaceWidth * area.getY();
                if (mPositionImages != null && mPositionImages[index] != null) {
                    mPositionImages[index].setVisibility(View.VISIBLE);
                    // Padding shrinks the view's content to an area-sized box centred at (y, x).
                    // Continuing the example with width 100 and height 80 gives left 220, top
                    // 1130, right 760 and bottom 1130. The halves use integer division, so width
                    // 101 is treated as 100.
                    mPositionImages[index].setPadding(
                            (int) (y - halfWidth),
                            (int) (x - halfHeight),
                            (int) (mScreenWidth - (halfWidth + y)),
                            (int) (mScreenHeight - (halfHeight + x)));
                }
            }
        } catch (NumberFormatException e) {
            MmiLog.error(mLogTag, "setFocusPosition fail, number format error");
        } catch (IndexOutOfBoundsException e) {
            MmiLog.error(mLogTag, "setFocusPosition fail, index out of bounds error");
        }
    }

    private void removeFocusPosition() {
        if (mPositionImages == null) {
            MmiLog.error(mLogTag, "removeFocusPosition fail, mPositionImage is null");
            return;
        }
        // Stops at the first null entry, so views after it keep their current visibility.
        for (ImageView imageView : mPositionImages) {
            if (imageView == null) {
                MmiLog.error(mLogTag, "removeFocusPosition fail, ImageView is null");
                return;
            }
            imageView.setVisibility(View.GONE);
        }
    }

    private void readFocusPosition(String keyX, String keyY) {
        MmiLog.info(mLogTag, "readFocusPosition, keyX: ", keyX, ", keyY: ", keyY);
        // Any caught exception ends this pass early; areas already appended stay in
        // mFocusPositionList and nothing is rethrown.
        try {
            // A new factory and parser are built on each call, and XmlParserUtil applies its
            // entity policy to the factory before the builder is created.
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            XmlParserUtil.setXmlEntityPolicy(builderFactory);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            builderFactory.setValidating(true);
            Document document = builder.parse(new File(FOCUS_CONF_FILE_PATH));
            NodeList modeNodes = document.getElementsByTagName(CONF_FILE_TAG);
            if (modeNodes == null) {
                MmiLog.error(mLogTag, "readFocusPosition fail, mode notes is null");
                return;
            }
            for (int index = 0; index < modeNodes.getLength(); index++) {
                Node modeItem = modeNodes.item(index);
                if (modeItem == null) {
                    MmiLog.error(mLogTag, "readFocusPosition fail, mode nodeItem ", index,
                            " is null");
                    continue;
                }
                NamedNodeMap modeAttributes = modeItem.getAttributes();
                if (modeAttributes == null) {
                    MmiLog.error(mLogTag, "readFocusPosition fail, attributes is null");
                    continue;
                }
                // Each Mode element adds one area even when it lacks the requested attributes; the
                // missing fields then stay 0.
                FocusArea area = getFocusAreaFromNode(keyX, keyY, modeAttributes);
                mFocusPositionList.add(area);
            }
        } catch (NumberFormatException e) {
            MmiLog.error(mLogTag, "readFocusPosition fail, NumberFormat error");
        } catch (DOMException e) {
            MmiLog.error(mLogTag, "readFocusPosition fail, DOM error");
        } catch (ParserConfigurationException e) {
            MmiLog.error(mLogTag, "readFocusPosition fail, parser configuration error");
        } catch (SAXException e) {
            MmiLog.error(mLogTag, "readFocusPosition fail, SAX error");
        } catch (IOException e) {
            MmiLog.error(mLogTag, "readFocusPosition fail, read focus position info error");
        }
    }

    private FocusArea getFocusAreaFromNode(String keyX, String keyY,
            NamedNodeMap modeAttributes) {
        // Attributes that are absent or unmatched leave these defaults of 0.
        float x = 0;
        float y = 0;
        int width = 0;
        int height = 0;
        for (int index = 0; index < modeAttributes.getLength(); index++) {
            Node node = modeAttributes.item(index);
            if (node == null) {
                MmiLog.error(mLogTag, "getFocusAreaFromNode fail, node is null");
                // A null attribute discards the values read so far and yields an all-zero area.
                return new FocusArea(0, 0, 0, 0);
            }
            String name = node.getNodeName();
            String value = null;
            try {
                // On a DOMException, value stays null and is still passed to the parse helpers
                // below, with 0 as their fallback argument.
                value = node.getNodeValue();
            } catch (DOMException e) {
                MmiLog.error(mLogTag, "getFocusAreaFromNode fail, getNodeValue DOM error, index: ",
                        index);
            }
            // Matching ignores case, so M1 and m1 both fill x.
            if (keyX.equalsIgnoreCase(name)) {
                x = MmiCommonUtil.parseFloat(value, 0);
            } else if (keyY.equalsIgnoreCase(name)) {
                y = MmiCommonUtil.parseFloat(value, 0);
            } else if (AREA_WIDTH_KEY.equalsIgnoreCase(name)) {
                width = MmiCommonUtil.parseInt(value, 0);
            } else if (AREA_HEIGHT_KEY.equalsIgnoreCase(name)) {
                height = MmiCommonUtil.parseInt(value, 0);
            } else {
                MmiLog.warn(mLogTag, "getFocusAreaFromNode ignore, invalid node name");
            }
        }
        FocusArea area = new FocusArea(x, y, width, height);
        MmiLog.info(mLogTag, area.toString());
        return area;
    }
}

/*
 * Finds the cameras that face the target lens direction, caches their characteristics, and maps
 * each camera's multi-camera mask value to its camera id. The capture session can then send one
 * ImageReader per mask to the matching physical camera. initCameraDeviceInfos walks the visible
 * ids and the hidden physical ids inside them, filling mCameraPropInfos and
 * mCameraMaskToPhysicalIdMap. createCameraCaptureInfo fills mCameraCaptureInfos, and
 * startCreateCaptureSession turns them, plus the preview surface, into output configurations; any
 * non-empty return is an error message. The preview-capture hooks do nothing here, so preview runs
 * only on mPreviewSurface.
 */
package com.hihonor.mmitest.controller;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.OutputConfiguration;
import android.text.TextUtils;
import android.util.Size;
import android.view.Surface;

import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiCameraUtils;
import com.hihonor.mmitest.utils.MmiLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Camera manager that sends still-capture readers to physical cameras by mask id, while preview
 * uses only the shared preview surface.
 */
public class MmiCameraCommonManager extends MmiCameraFeatureManager {
    private static final String TAG = "MmiCameraCommonManager";

    /**
     * Mask value read from a camera's characteristics, mapped to that camera's id; a later id that
     * reports the same mask replaces the earlier one.
     */
    private Map<Integer, String> mCameraMaskToPhysicalIdMap = new HashMap<>();
    /**
     * Holds only cameras whose lens facing matched, keyed by id, including hidden physical ids
     * found inside visible logical cameras.
     */
    private Map<String, CameraCharacteristics> mCameraPropInfos = new HashMap<>();

    public MmiCameraCommonManager(Context context, int cameraId) {
        super(context, cameraId);
    }

    @Override
    public void initCameraDeviceInfos() {
        MmiLog.debug(TAG, "initCameraDeviceInfos");
        if (mCameraManager == null) {
            MmiLog.error(TAG, "initCameraDeviceInfos error, mCameraManager is null");
            return;
        }
        // Starts as an empty array, so if getCameraIdList throws, the length check below returns
        // early instead of failing on null.
        String[] cameraIds = new String[0];
        try {
            cameraIds = mCameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            MmiLog.error(TAG, "initCameraDeviceInfos error, getCameraIdList camera access not allowed");
        }

        MmiLog.info(TAG, "initCameraDeviceInfos, visible cameraIds: ", Arrays.toString(cameraIds));
        if (cameraIds == null || cameraIds.length <= 0) {
            MmiLog.error(TAG, "initCameraDeviceInfos error, cameraIds is invalid");
            return;
        }
        // The visible set stops a physical id that is also listed by the manager from being
        // processed a second time. The invisible set grows across the loop, so a hidden id shared
        // by several logical cameras is handled once.
        Set<String> visibleCameraIds = new HashSet<>(Arrays.asList(cameraIds));
        Set<String> invisiblePhysicalIds = new HashSet<>();
        for (String cameraId : cameraIds) {
            // Empty ids are skipped and never reach getCameraCharacteristics.
            if (!TextUtils.isEmpty(cameraId)) {
                MmiLog.info(TAG, "initCameraDeviceInfos, process cameraId: ", cameraId);
                processOneCameraDeviceInfo(cameraId, visibleCameraIds, invisiblePhysicalIds);
            }
        }
        MmiLog.info(TAG, "initCameraDeviceInfos, satisfied cameraIds: ", mCameraPropInfos.keySet(),
                ", cameraMaskIds: ", mCameraMaskToPhysicalIdMap.keySet());
    }

    @Override
    public void setMultiCameraMask(byte mode) {
        MmiLog.debug(TAG, "setMultiCameraMask, mode: ", mode);
        // Masking with 0xFF reads the byte as unsigned, so byte -1 becomes 255 rather than -1.
        int maskId = mode & 0xFF;
        // ignore single camera mask, set HN camera2 flag otherwise
        if (!isSingleCameraMask(maskId)) {
            MmiLog.debug(TAG, "setMultiCameraMask, not single stream preview, set HN camera2 flag");
            setCameraPreviewParameter(CameraConstants.HONOR_CAMERA_FLAG, (byte)1);
        }
    }

    @Override
    protected boolean isPictureSizeChanged(Size size) {
        if (size == null) {
            MmiLog.error(TAG, "isPictureSizeChanged false, size is null");
            return false;
        }
        // With no readers there is nothing to reuse, so any size counts as changed.
        if (mCameraCaptureInfos == null || mCameraCaptureInfos.isEmpty()) {
            return true;
        }
        // Returns false as soon as any one reader has this size. For example, with readers of
        // 4000x3000 and 1920x1080, a request for 1920x1080 gives false, and true is returned only
        // when no reader matches.
        for (Integer multiCameraMask : mCameraCaptureInfos.keySet()) {
            MmiCameraUtils.CameraCaptureInfo cameraCaptureInfo = mCameraCaptureInfos.get(multiCameraMask);
            if (cameraCaptureInfo == null) {
                MmiLog.error(TAG, "isPictureSizeChanged abnormal, cameraCaptureInfo is null, multiCameraMask: ", multiCameraMask);
                continue;
            }
            if (cameraCaptureInfo.getImageReader().getHeight() == size.getHeight() &&
                    cameraCaptureInfo.getImageReader().getWidth() == size.getWidth()) {
                MmiLog.debug(TAG, "isPictureSizeChanged false, the size is not changed");
                return false;
            }
        }
        return true;
    }

    @Override
    protected void releaseCaptureSurface() {
        if (mCameraCaptureInfos == null || mCameraCaptureInfos.isEmpty()) {
            return;
        }
        MmiLog.debug(TAG, "releaseCaptureSurface");
        for (Integer multiCameraMask : mCameraCaptureInfos.keySet()) {
            MmiCameraUtils.CameraCaptureInfo cameraCaptureInfo = mCameraCaptureInfos.get(multiCameraMask);
            if (cameraCaptureInfo == null) {
                continue;
            }
            // Each reader surface is first removed as a target of mPictureBuilder and then
            // released, and after that the reader itself is released.
            Surface pictureSurface = cameraCaptureInfo.getImageReader().getSurface();
            if (pictureSurface != null) {
                MmiCameraUtils.updateBuilderSurface(mPictureBuilder, pictureSurface, false);
                pictureSurface.release();
            }
            MmiCameraUtils.releaseImageReader(cameraCaptureInfo.getImageReader());
        }
    }

    @Override
    protected void releasePreviewCaptureSurface() {
        // Nothing to release, because createPreviewCameraCaptureInfo never creates a preview
        // reader in this manager.
        MmiLog.debug(TAG, "releasePreviewCaptureSurface, do nothing");
    }

    @Override
    protected void updatePictureBuilderTarget(boolean isAdd) {
        // A null map aborts the update; an empty map simply loops zero times.
        if (mPictureBuilder == null || mCameraCaptureInfos == null) {
            MmiLog.warn(TAG, "updatePictureBuilderTarget abort, mPictureBuilder or mCameraCaptureInfos is null");
            return;
        }
        for (Integer multiCameraMask : mCameraCaptureInfos.keySet()) {
            MmiCameraUtils.CameraCaptureInfo cameraCaptureInfo = mCameraCaptureInfos.get(multiCameraMask);
            if (cameraCaptureInfo == null) {
                MmiLog.error(TAG, "updatePictureBuilderTarget abnormal, cameraCaptureInfo is null, multiCameraMask: ", multiCameraMask);
                continue;
            }
            // isAdd true adds every reader surface to the picture request, and false removes every
            // one.
            MmiCameraUtils.updateBuilderSurface(mPictureBuilder, cameraCaptureInfo.getImageReader().getSurface(), isAdd);
        }
    }

    @Override
    protected boolean isCameraCaptureInfoStateValid() {
        // Valid when no capture is wanted, or when at least one capture info exists;
        // mIsCaptureNeeded true with an empty map gives false.
        return !mIsCaptureNeeded || (mCameraCaptureInfos != null && !mCameraCaptureInfos.isEmpty());
    }

    @Override
    protected boolean isPreviewCameraCaptureInfoStateValid() {
        // Always valid, since this manager keeps no preview capture infos.
        return true;
    }

    @Override
    protected String startCreateCaptureSession() {
        List<OutputConfiguration> outputConfigs = new ArrayList<>();
        // The preview surface is always the first output, whether or not still capture is needed.
        outputConfigs.add(new OutputConfiguration(mPreviewSurface));
        if (mIsCaptureNeeded) {
            MmiLog.debug(TAG, "startCreateCaptureSession, multiCameraMask ids: ", mCameraCaptureInfos.keySet());
            for (Integer multiCameraMask : mCameraCaptureInfos.keySet()) {
                MmiCameraUtils.CameraCaptureInfo cameraCaptureInfo = mCameraCaptureInfos.get(multiCameraMask);
                if (cameraCaptureInfo == null) {
                    MmiLog.error(TAG, "startCreateCaptureSession error, cameraCaptureInfo is null, multiCameraMask: ", multiCameraMask);
                    return "cameraCaptureInfo is null, maskId " + multiCameraMask;
                }
                // The lookup uses the mask id stored in the capture info, not the map key it sits
                // under.
                String physicalId = getPhysicalIdFromMaskId(cameraCaptureInfo.getCameraMaskId());
                MmiLog.debug(TAG, "startCreateCaptureSession, physicalId: ", physicalId, ", multiCameraMask: ", multiCameraMask);
                // An empty id means no matched camera reported this mask, so the session is not
                // created and the mask is named in the error.
                if ("".equals(physicalId)) {
                    MmiLog.error(TAG, "startCreateCaptureSession abnormal, physicalId is empty.");
                    return "physicalId is empty, maskId " + multiCameraMask;
                }
                OutputConfiguration outputConfig = new OutputConfiguration(cameraCaptureInfo.getImageReader().getSurface());
                // Binds this reader's stream to one physical camera, so its frames come from that
                // camera.
                outputConfig.setPhysicalCameraId(physicalId);
                outputConfigs.add(outputConfig);
            }
        }
        try {
            // The outcome arrives through mCaptureSessionStateCallback; a null handler makes
            // Camera2 run callbacks on the calling thread's looper.
            mCameraDevice.createCaptureSessionByOutputConfigurations(outputConfigs, mCaptureSessionStateCallback, null);
        } catch (CameraAccessException e) {
            MmiLog.error(TAG, "startCreateCaptureSession ByOutputConfigurations abnormal, camera access error.");
            return "startCreateCaptureSession ByOutputConfigurations, camera access error";
        } catch (IllegalStateException e) {
            MmiLog.error(TAG, "startCreateCaptureSession ByOutputConfigurations abnormal, illegal state error");
            return "startCreateCaptureSession ByOutputConfigurations, illegal state error";
        } catch (IllegalArgumentException e) {
            MmiLog.error(TAG, "startCreateCaptureSession ByOutputConfigurations abnormal, illegal argument error");
            return "startCreateCaptureSession ByOutputConfigurations, illegal argument error";
        }
        // An empty string is the success signal that callers test against.
        return "";
    }

    @Override
    protected void createCameraCaptureInfo(Size size) {
        // Old capture infos are released and the map cleared before refilling, so only readers for
        // the new size remain.
        releaseCameraCaptureInfo();
        if (mCameraCaptureInfos == null) {
            // A LinkedHashMap keeps insertion order, so startCreateCaptureSession adds outputs in
            // the same order the utility filled them.
            mCameraCaptureInfos = new LinkedHashMap<>();
        }
        MmiCameraUtils.createCameraCaptureInfo(size, mCameraStateCallback, mCameraCaptureInfos);
    }

    @Override
    protected void createPreviewCameraCaptureInfo(Size size) {
        MmiLog.debug(TAG, "createPreviewCameraCaptureInfo, do nothing");
    }

    @Override
    protected void releaseCameraCaptureInfo() {
        if (mCameraCaptureInfos == null) {
            MmiLog.warn(TAG, "releaseCameraCaptureInfo abort, mCameraCaptureInfos is null");
            return;
        }
        // Each entry is passed to the utility for release, then the map is emptied but kept, so
        // createCameraCaptureInfo can reuse it.
        for (Integer multiCameraMask : mCameraCaptureInfos.keySet()) {
            MmiCameraUtils.releaseCameraCaptureInfo(mCameraCaptureInfos.get(multiCameraMask));
        }
        mCameraCaptureInfos.clear();
    }

    @Override
    protected void releasePreviewCameraCaptureInfo() {
        MmiLog.debug(TAG, "releasePreviewCameraCaptureInfo, do nothing");
    }

    private void processOneCameraDeviceInfo(String cameraId, Set<String> visibleCameraIds, Set<String> invisiblePhysicalIds) {
        // If the logical id has no characteristics or faces the wrong way, its physical ids are
        // not scanned at all.
        if (!processCameraPropInfo(cameraId)) {
            MmiLog.warn(TAG, "processOneCameraDeviceInfo abnormal, cameraId: ", cameraId);
            return;
        }
        for (String physicalId : MmiCameraUtils.getPhysicalCameraIds(mCameraManager, cameraId)) {
            MmiLog.debug(TAG, "processOneCameraDeviceInfo, cameraId: ", cameraId, ", contained physicalId: ", physicalId);
            // A hidden id is added to the set before it is processed, so it is marked as seen even
            // if processing fails; that failure is only logged.
            if (!visibleCameraIds.contains(physicalId) && !invisiblePhysicalIds.contains(physicalId)) {
                MmiLog.debug(TAG, "processOneCameraDeviceInfo, cameraId: ", cameraId, ", add invisible physicalId: ", physicalId);
                invisiblePhysicalIds.add(physicalId);
                if (!processCameraPropInfo(physicalId)) {
                    MmiLog.warn(TAG, "processOneCameraDeviceInfo abnormal, cameraId: ", cameraId, ", invisible physicalId: ", physicalId);
                }
            }
        }
    }

    private boolean processCameraPropInfo(String cameraId) {
        // Either caught exception leaves this null, and the null check below turns that into a
        // false return.
        CameraCharacteristics cameraPropInfo = null;
        try {
            cameraPropInfo = mCameraManager.getCameraCharacteristics(cameraId);
        } catch (IllegalArgumentException e) {
            MmiLog.error(TAG, "processCameraPropInfo error, illegal argument, cameraId: ", cameraId);
        } catch (CameraAccessException e) {
            MmiLog.error(TAG, "processCameraPropInfo error, camera access not allowed, cameraId: ", cameraId);
        }
        if (cameraPropInfo == null) {
            MmiLog.error(TAG, "processCameraPropInfo error, cameraPropInfo is null");
            return false;
        }
        // Only cameras whose lens facing matches the target from mCameraStateCallback are kept.
        if (!MmiCameraUtils.isLenFacingMatched(cameraPropInfo, mCameraStateCallback.getTargetLenFacing())) {
            MmiLog.error(TAG, "processCameraPropInfo error, lenFacing not match, cameraId: ", cameraId);
            return false;
        }
        MmiLog.debug(TAG, "processCameraPropInfo, add cameraId: ", cameraId);
        // The camera is stored before its mask is mapped, and the mapping result is ignored, so a
        // camera with no mask value still stays in mCameraPropInfos.
        mCameraPropInfos.put(cameraId, cameraPropInfo);
        updateMaskIdToPhysicalId(cameraPropInfo, cameraId);
        return true;
    }

    private boolean updateMaskIdToPhysicalId(CameraCharacteristics cameraPropInfo, String physicalId) {
        if (cameraPropInfo == null || TextUtils.isEmpty(physicalId)) {
            MmiLog.error(TAG, "updateMaskIdToPhysicalId error, cameraPropInfo is null or physicalId is empty, physicalId: ", physicalId);
            return false;
        }
        // An IllegalArgumentException from the key lookup leaves this null, which the next check
        // treats like a missing value.
        Integer specMultiCameraMask = null;
        try {
            specMultiCameraMask = cameraPropInfo.get(CameraConstants.HN_MMI_PHYSICAL_ID_TO_MULTI_CAMERA_MASK_CONFIG);
        } catch (IllegalArgumentException e) {
            MmiLog.error(TAG, "updateMaskIdToPhysicalId error, illegal argument, physicalId: ", physicalId);
        }
        if (specMultiCameraMask == null) {
            MmiLog.error(TAG, "updateMaskIdToPhysicalId error, specMultiCameraMask is null, physicalId: ", physicalId);
            return false;
        }
        // A duplicate is only logged; put then overwrites it, so the last id processed wins.
        // Physical ids are processed after their logical camera, so if a logical camera and its
        // physical id report the same mask, the physical id is kept.
        if (mCameraMaskToPhysicalIdMap.containsKey(specMultiCameraMask)) {
            MmiLog.warn(TAG, "updateMaskIdToPhysicalId error, specMultiCameraMask already exists: ",
                    specMultiCameraMask, ", value: ", mCameraMaskToPhysicalIdMap.get(specMultiCameraMask), ", physicalId: ", physicalId);
        }
        MmiLog.info(TAG, "updateMaskIdToPhysicalId, specMultiCameraMask: ", specMultiCameraMask, ", physicalId: ", physicalId);
        mCameraMaskToPhysicalIdMap.put(specMultiCameraMask, physicalId);
        return true;
    }

    private String getPhysicalIdFromMaskId(int maskId) {
        // An unknown mask gives "", which startCreateCaptureSession checks for before creating a
        // session.
        return mCameraMaskToPhysicalIdMap.getOrDefault(maskId, "");
    }
}

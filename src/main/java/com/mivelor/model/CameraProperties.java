/*
 * Mutable holder for one camera's state, images and motion events; motionEventList starts empty
 * rather than null.
 */
package com.mivelor.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class CameraProperties {
    public String id, cameraName, settings, gridMask;
    public Bitmap previewImage;
    public Bitmap hdPreviewImage;
    public boolean isLightOn, isRecordingOn, isSurveillanceOn, isNightVisionOn;
    public boolean isDirty;
    public int batteryPercentage, imageWidth, imageHeight, audioSampleRate,zoomSetting;
    public List<CloudRecording> motionEventList = new ArrayList<>();
    public boolean fromCache;
}

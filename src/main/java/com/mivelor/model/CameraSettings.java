/*
 * Plain holder of a camera's settings, with motion-detection sensitivity as a five-level enum that
 * carries two thresholds per level.
 */
package com.mivelor.model;

public class CameraSettings {
    public enum MotionDetectionSentivity {
        /**
         * From HIGH to LOW, low rises from 0.005 to 0.075 while high falls from 0.9 to 0.5.
         */
        HIGH(0.005, 0.9),
        MEDIUM_HIGH(0.015,0.85),
        MEDIUM(0.025,0.8),
        MEDIUM_LOW(0.05,0.65),
        LOW(0.075,0.5);
        private MotionDetectionSentivity(double lowMask, double highMask) {
            this.low = lowMask;
            this.high = highMask;
        }
        public double low, high;
    }
    public MotionDetectionSentivity motionDetectionSensitivity;
    public boolean isSaveToSDCard, isSavePower, isEmailAlert, isHighQuality, isPlaySiren,isAutoNightVision;
    public int logSpaceLimit,audioSampleRate;
    public float exposureCompensation;
    public boolean isAudioDisabled;
}

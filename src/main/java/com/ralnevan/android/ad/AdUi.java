package com.ralnevan.android.ad;

/**
 * What the ad views have in common: the frame they show and a refresh, and their listeners.
 */
public interface AdUi
{
    /**
     * The ad frame; its ordinal is sent to the server as frame_id.
     */
    enum FrameId
    {
        A,
        B,
        INVALID
    }

    interface OnReceiveAdListener
    {
        void onReceiveAd(AdUi ad);

        void onFailedToReceiveAd(AdUi ad, AdError error);
    }

    interface OnLeaveApplicationListener
    {
        void onLeaveApplication(AdUi ad);
    }

    void setFrameId(FrameId id);

    FrameId getFrameId();

    void refreshAd();
}

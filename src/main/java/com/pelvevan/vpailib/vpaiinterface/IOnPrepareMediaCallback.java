package com.pelvevan.vpailib.vpaiinterface;

/** The spherical player has its surface and asks its host for the picture or video to show. */
public interface IOnPrepareMediaCallback {
    void onPrepareMedia();
}

package com.galbero.iguardservice;

import com.galbero.lib.data.Firmware;

interface IGuardListener {
    void onError(int code, String msg);
    void onInstall(int code, String msg);
    void onDownload(int progress);
    void onUpdate(in Firmware firmware);
    void onLocked(boolean locked);
    void onMotorPos(int pos, boolean isUpdate);
    void onMotorError();
    void onMotorNeedManualReset();
    void onMotorPinchHand();
    void onPowerOffMotorPinch();
}

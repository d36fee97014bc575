package com.galbero.iguardservice;

import com.galbero.iguardservice.IGuardListener;

interface IGuardService {
    void setListener(IGuardListener listener);
    void saveLog(String path);
    void heartbeat();
    void setPackageName(String packageName);
    void checkNewVersion(String series);
    void setLocked(boolean isLocked);
    void setMotorPos(int value, boolean needUp);
    void setMotorForward();
    void setMotorReverse();
    void setMotorRecovery();
    void setSystemPowerOff();
    void setMotorManualReset();
}

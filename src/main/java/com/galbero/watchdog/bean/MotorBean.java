/*
 * Mutable holder for one motor's state: current and target position, four status flags and a count
 * of error readings. It has no locking or checks of its own. Callers that share it across threads
 * must guard it themselves.
 */
package com.galbero.watchdog.bean;

public class MotorBean {
    private int s32MotorPos = 0;
    private int s32MotorDesPos = 0;

    private boolean bHandle = false;         //是否处于挡板手动状态
    private boolean bMotorError = false;     //是否指定机械故障
    private boolean bPowerOffHandFlag = false; //是否掉电保护
    private boolean bUpdateUI = false;         //是否更新界面

    /**
     * Counts consecutive scans that report a motor error. KeyEventProcess raises it to 100 once
     * the error has been reported, so only 0 to 100 are used.
     */
    private int s32MotorErrorTimes = 0;

    public int getS32MotorPos() {
        return s32MotorPos;
    }

    public void setS32MotorPos(int s32MotorPos) {
        this.s32MotorPos = s32MotorPos;
    }

    public boolean isbHandle() {
        return bHandle;
    }

    public void setbHandle(boolean bHandle) {
        this.bHandle = bHandle;
    }

    public boolean isbMotorError() {
        return bMotorError;
    }

    public void setbMotorError(boolean bMotorError) {
        this.bMotorError = bMotorError;
    }

    public boolean isbPowerOffHandFlag() {
        return bPowerOffHandFlag;
    }

    public void setbPowerOffHandFlag(boolean bPowerOffHandFlag) {
        this.bPowerOffHandFlag = bPowerOffHandFlag;
    }

    public boolean isbUpdateUI() {
        return bUpdateUI;
    }

    public void setbUpdateUI(boolean bUpdateUI) {
        this.bUpdateUI = bUpdateUI;
    }

    public int getS32MotorDesPos() {
        return s32MotorDesPos;
    }

    public void setS32MotorDesPos(int s32MotorDesPos) {
        this.s32MotorDesPos = s32MotorDesPos;
    }

    public int getS32MotorErrorTimes() {
        return s32MotorErrorTimes;
    }

    public void setS32MotorErrorTimes(int s32MotorErrorTimes) {
        this.s32MotorErrorTimes = s32MotorErrorTimes;
    }
}

/*
 * Runs an update on a background thread: with a firmware path set, it picks a routine by the
 * shared chipType, reports the outcome through notifyOtaCompleted, then clears the path, name and
 * running flag. With an empty path, types 14 and 17 still run their routine, but nothing is
 * reported or reset.
 */
package ota.internal;

import com.szttgk.ota_update.USBOtaUtil;

public final class OtaWorker extends Thread {
    public final USBOtaUtil otaUtil;

    public OtaWorker(USBOtaUtil util) {
        super();
        this.otaUtil = util;
    }

    @Override
    public final void run() {
        boolean success;
        super.run();
        if (this.otaUtil.firmwarePath.length() > 0) {
            try {
                // Types 1 and 10 have no routine here and count as failure, as does any type not
                // listed.
                if (this.otaUtil.chipType == 1 || this.otaUtil.chipType == 10) {
                    success = false;
                } else if (this.otaUtil.chipType == 12) {
                    success = USBOtaUtil.performKTOta(this.otaUtil);
                } else if (this.otaUtil.chipType == 14) {
                    success = this.otaUtil.performOtaForType14();
                } else if (this.otaUtil.chipType == 17) {
                    success = this.otaUtil.performOtaForType17();
                } else {
                    success = false;
                }
            } catch (Exception e) {
                USBOtaUtil.log(this.otaUtil, "OTA exception: " + e.getMessage());
                success = false;
            }
            if (success) {
                USBOtaUtil.notifyOtaCompleted(this.otaUtil, true, "OTA completed success");
            } else {
                USBOtaUtil.notifyOtaCompleted(this.otaUtil, false, "OTA completed fail");
            }
            // This reset follows either outcome, including a caught exception.
            this.otaUtil.firmwarePath = "";
            this.otaUtil.firmwareName = "";
            this.otaUtil.otaRunning = false;
        } else if (this.otaUtil.chipType == 14) {
            this.otaUtil.performOtaForType14();
        } else if (this.otaUtil.chipType == 17) {
            this.otaUtil.performOtaForType17();
        }
    }
}

// Stand-in for a CX31993 sound card (scheme 27, 0x3302:0x9A01, ids the app fixes): the HID
// "HIDC" reports of manager/device/cx31993, sent as 64-byte class requests on the control pipe -
// SET_REPORT (0x21/0x09, output report 1) carries a command, GET_REPORT (0xA1/0x01, input
// report 1) fetches the answer to the last GET command; the interrupt IN endpoint hands out the
// same answer. Report layout: report id (bytes 0-1), field count (2-3), command (4-5), module id
// (6-9), then 4-byte fields from byte 10. Commands: SET DAC EQ 0x0040 / SET ADC EQ 0x0041 with
// op 1 (parametric band: band, gain Q8.8, freq, Q Q8.8, type), op 2 (raw coefficients of a band)
// or op 3 (save to flash); SET speaker 0x0042 / microphone 0x0044 offset (Q8.23); GET DAC/ADC EQ
// 0x0140/0x0141 (band) answered 0x8140/0x8141 with the band's rate, gain, freq, Q and type; GET
// speaker/microphone offset 0x0142/0x0144 answered 0x8142/0x8144 with the offset at byte 8. Sets
// get no answer; what was never set reads as zero.
//
// Read back: dacBand(band), adcBand(band), dacCoefficients(band), speakerOffsetDb(),
// micOffsetDb(), dacSaves(), adcSaves().
package hosts;

import java.util.HashMap;
import java.util.Map;

public class CxDevice extends UsbStandIn {

    private static final int SET_DAC_EQ = 0x0040;
    private static final int SET_ADC_EQ = 0x0041;
    private static final int SET_SPEAKER_OFFSET = 0x0042;
    private static final int SET_MIC_OFFSET = 0x0044;
    private static final int GET_DAC_EQ = 0x0140;
    private static final int GET_ADC_EQ = 0x0141;
    private static final int GET_SPEAKER_OFFSET = 0x0142;
    private static final int GET_MIC_OFFSET = 0x0144;
    private static final int MODULE_HIDC = 0x8E4A6800;

    private final Map<Integer, int[]> dacBands = new HashMap<>();
    private final Map<Integer, int[]> adcBands = new HashMap<>();
    private final Map<Integer, int[]> dacCoefficients = new HashMap<>();
    private int speakerOffset;
    private int micOffset;
    private int dacSaves;
    private int adcSaves;

    public CxDevice(int scheme, int vid, int pid, String deviceName) {
        super(scheme, vid, pid, deviceName, "USB Audio CX");
    }

    // ===== Read-back =====

    /** A DAC band (1-based, as the app numbers them) as last set; null when never set. */
    public synchronized Band dacBand(int band) {
        return band(dacBands.get(band));
    }

    public synchronized Band adcBand(int band) {
        return band(adcBands.get(band));
    }

    /** The six raw coefficients of a DAC band set with op 2 (the test report the home page sends); null when never set. */
    public synchronized int[] dacCoefficients(int band) {
        int[] c = dacCoefficients.get(band);
        return c == null ? null : c.clone();
    }

    public synchronized float speakerOffsetDb() {
        return (float) (speakerOffset / 8388608.0);
    }

    public synchronized float micOffsetDb() {
        return (float) (micOffset / 8388608.0);
    }

    public synchronized int dacSaves() {
        return dacSaves;
    }

    public synchronized int adcSaves() {
        return adcSaves;
    }

    // ===== The protocol =====

    @Override
    protected void onFrame(byte[] frame) {
        // Nothing of this device's protocol goes over the OUT endpoint.
    }

    @Override
    synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        if (!attached() || buffer == null) {
            return -1;
        }
        if (requestType == 0x21 && request == 0x09) {
            byte[] report = new byte[64];
            System.arraycopy(buffer, offset, report, 0, Math.min(length, 64));
            recordFrame(report);
            take(report);
            return length;
        }
        if (requestType == 0xA1 && request == 0x01) {
            byte[] answer = nextReply();
            if (answer == null) {
                return -1;
            }
            int n = Math.min(length, answer.length);
            System.arraycopy(answer, 0, buffer, offset, n);
            return n;
        }
        return -1;
    }

    private void take(byte[] r) {
        if (u16(r, 0) != 0x01 || s32(r, 6) != MODULE_HIDC) {
            return;
        }
        int cmd = u16(r, 4);
        int op = s32(r, 10);
        switch (cmd) {
            case SET_DAC_EQ:
            case SET_ADC_EQ: {
                boolean dac = cmd == SET_DAC_EQ;
                if (op == 1) {
                    int band = s32(r, 14);
                    (dac ? dacBands : adcBands).put(band, new int[] {s32(r, 18), s32(r, 22), s32(r, 26), s32(r, 30), s32(r, 14)});
                } else if (op == 2 && dac) {
                    int[] c = new int[6];
                    for (int i = 0; i < 6; i++) {
                        c[i] = s32(r, 22 + i * 4);
                    }
                    dacCoefficients.put(s32(r, 18), c);
                } else if (op == 3) {
                    if (dac) {
                        dacSaves++;
                    } else {
                        adcSaves++;
                    }
                }
                break;
            }
            case SET_SPEAKER_OFFSET:
                speakerOffset = s32(r, 10);
                break;
            case SET_MIC_OFFSET:
                micOffset = s32(r, 10);
                break;
            case GET_DAC_EQ:
            case GET_ADC_EQ: {
                int band = s32(r, 10);
                int[] b = (cmd == GET_DAC_EQ ? dacBands : adcBands).get(band);
                byte[] a = answer(cmd | 0x8000);
                put32(a, 8, 5);
                put32(a, 12, band);
                if (b != null) {
                    put32(a, 16, b[0]);
                    put32(a, 20, b[1]);
                    put32(a, 24, b[2]);
                    a[28] = (byte) b[3];
                }
                reply(a);
                break;
            }
            case GET_SPEAKER_OFFSET:
            case GET_MIC_OFFSET: {
                byte[] a = answer(cmd | 0x8000);
                put32(a, 8, cmd == GET_SPEAKER_OFFSET ? speakerOffset : micOffset);
                reply(a);
                break;
            }
            default:
                break;
        }
    }

    private static byte[] answer(int cmd) {
        byte[] a = new byte[64];
        put16(a, 0, 0x01);
        put16(a, 2, 1);
        put16(a, 4, cmd);
        return a;
    }

    private static Band band(int[] b) {
        return b == null ? null : new Band(b[1], b[0] / 256.0, b[2] / 256.0, b[3]);
    }
}

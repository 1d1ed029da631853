/*
 * Turns the device's numbered parameter tags into callback-style read and write calls over one
 * shared Kt1213Protocol session. Write methods convert fields of model objects into scaled integer
 * bytes and send them one offset at a time through writeParam, stopping at the first nonzero
 * status. Each write reports one final status through onWriteResult. Read methods fetch a tag's
 * payload with readData and decode fixed byte offsets back into a model object. The numbered
 * command IDs (0x00 to 0x05) are sent as raw frames built by Kt1213Framer instead. Every method
 * except readFirmwareVersion holds the session's monitor, so those calls run one at a time across
 * threads.
 */
package com.melnemex.sdk.kt1213mt2000;

import kt1213.protocol.Kt1213Framer;
import kt1213.protocol.Kt1213Protocol;
import kt1213.protocol.Kt1213Reply;

import com.melnemex.sdk.common.WpDeviceConnection;
import com.melnemex.sdk.kt1213mt2000.model.WpCompressorParams;
import com.melnemex.sdk.kt1213mt2000.model.WpEqParams;
import com.melnemex.sdk.kt1213mt2000.model.WpLimiterParams;
import com.melnemex.sdk.kt1213mt2000.model.WpSurroundReverParams;
import com.melnemex.sdk.kt1213mt2000.model.WpVirtualBassParams;
import com.melnemex.sdk.kt1213mt2000.model.WpVolumeParams;

/** KT1213MT2000 profile API backed by a WpDeviceConnection. */
public class WpKT1213MT2000DeviceApi {
    /**
     * Serves two roles: it is the protocol helper every call goes through, and it is the monitor
     * every synchronized block locks. Its connection field is the only state that the constructor
     * and release change.
     */
    private final Kt1213Protocol session = new Kt1213Protocol();

    public WpKT1213MT2000DeviceApi(WpDeviceConnection connection) {
        // Setting the connection under the same lock used by all other calls means it cannot
        // interleave with any of the synchronized requests.
        synchronized (session) {
            session.connection = connection;
        }
    }

    public void release() {
        synchronized (session) {
            // Detaches the session from its connection under the lock, so a synchronized call that
            // is already running finishes before the connection is cleared.
            session.connection = null;
        }
    }

    /**
     * Write EQ parameters under Tag 0x48.
     */
    public void sendEqData(WpEqParams eq, WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            // The callback is handed to setEqParams itself, so the result for Tag 0x48 is reported
            // there and not by this method.
            session.setEqParams(0x48, eq, callback);
        }
    }

    /**
     * Read EQ parameters from Tag 0x48.
     */
    public void readEqData(WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            byte[] payload = session.readData(0x48);
            // A null payload is treated as a failed read and reported as status -1 with no
            // parameters; decoding is left entirely to WpEqParams.fromDeviceBytes.
            if (payload == null) {
                callback.onEqRead(-1, null);
                return;
            }
            callback.onEqRead(0, WpEqParams.fromDeviceBytes(payload));
        }
    }

    /**
     * Write eMic/ADC EQ parameters under Tag 0x42.
     */
    public void writeAdcEq(WpEqParams eq, WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            // Uses the same path as sendEqData but targets Tag 0x42 instead of 0x48.
            session.setEqParams(0x42, eq, callback);
        }
    }

    public void writeAdcGain(int gain, boolean fillFlash, WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            // Clamps the gain to the range -50 to 50 so it fits a signed byte: 80 becomes 50 and
            // -120 becomes -50.
            int safeGain = Math.max(-50, Math.min(50, gain));
            // Writes the gain byte to offset 0 first. The offset 1 write with an empty payload
            // runs only if that first write returned 0.
            int status = session.writeParam(0x53, 0x80, 0, new byte[]{(byte) safeGain}, false);
            if (status == 0) {
                status = session.writeParam(0x53, 0x80, 1, new byte[0], false);
            }
            // Reports the status of the last write attempted: the first write's failure if it
            // failed, otherwise the second write's status.
            callback.onWriteResult(0x53, status);
        }
    }

    public void readAdcGain(WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            byte[] payload = session.readData(0x53);
            if (payload == null) {
                // Status -1 means the read failed, and the gain value 0 is only a placeholder. The
                // trailing -1 marks the second value as absent.
                callback.onAdcGainRead(-1, 0, -1);
                return;
            }
            if (payload.length < 1) {
                // A payload that is present but empty gets status -3, which keeps it apart from a
                // failed read.
                callback.onAdcGainRead(-3, 0, -1);
                return;
            }
            // The gain byte is passed as signed, so 0xCE comes back as -50 and mirrors the write.
            // The optional second byte is unsigned, or -1 if the payload holds only one byte.
            callback.onAdcGainRead(0, payload[0], payload.length >= 2 ? payload[1] & 0xFF : -1);
        }
    }

    public void writeAins(boolean enabled, WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            // Encodes the boolean as the single byte 1 or 0 at offset 0 of Tag 0x55, with flag
            // 0x80.
            callback.onWriteResult(0x55, session.writeParam(0x55, 0x80, 0, new byte[]{(byte) (enabled ? 1 : 0)}, false));
        }
    }

    public void readAins(WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            byte[] payload = session.readData(0x55);
            if (payload == null) {
                callback.onAinsRead(-1, -1);
                return;
            }
            if (payload.length < 1) {
                callback.onAinsRead(-3, -1);
                return;
            }
            // Masking with 0xFF yields the unsigned value 0 to 255, not a boolean.
            callback.onAinsRead(0, payload[0] & 0xFF);
        }
    }

    /**
     * Write Vol parameters.
     *
     * Track = false: write volFL to Tag 0x44 Offset 0, and volFR to Tag 0x45 Offset 0.
     * Track = true: write volF (or volFL when volF is null) as the front-channel value to Tag 0x44 Offset 0 with flag 0x80.
     */
    public void writeVolume(WpVolumeParams vol, WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            // A null parameter set is rejected with status -4, reported under Tag 0x44.
            if (vol == null) {
                callback.onWriteResult(0x44, -4);
                return;
            }
            int status = 0;
            // A null track field counts as false, which selects the two-tag path.
            boolean track = vol.track != null && vol.track;
            if (track) {
                // In track mode volF takes precedence, and volFL is used only when volF is null.
                Double front = vol.volF != null ? vol.volF : vol.volFL;
                // The comparisons are written negated so that NaN is also rejected, because every
                // comparison with NaN is false. Valid values lie in -60.0 to 12.0 dB.
                if (front == null || !(front >= -60.0) || !(front <= 12.0)) {
                    callback.onWriteResult(0x44, -4);
                    return;
                }
                // Values are scaled by 10 and truncated toward zero: -12.35 gives -123.5, which
                // becomes -123.
                byte[] data = Kt1213Protocol.encodeInt16((int) (front * 10.0));
                // Only track mode uses flag 0x80; the per-channel writes below pass flag 0.
                status = session.writeParam(0x44, 0x80, 0, data, false);
            } else {
                // A null volFL skips the left write, leaving status at 0 so the right channel can
                // still be written.
                if (vol.volFL != null) {
                    if (!(vol.volFL >= -60.0) || !(vol.volFL <= 12.0)) {
                        callback.onWriteResult(0x44, -4);
                        return;
                    }
                    status = session.writeParam(0x44, 0, 0,
                            Kt1213Protocol.encodeInt16((int) (vol.volFL * 10.0)), false);
                }
                // The right channel is written only if the left write succeeded or was skipped.
                if (status == 0 && vol.volFR != null) {
                    if (!(vol.volFR >= -60.0) || !(vol.volFR <= 12.0)) {
                        // An out-of-range volFR is reported under Tag 0x45, but by this point a
                        // valid left value has already been written.
                        callback.onWriteResult(0x45, -4);
                        return;
                    }
                    status = session.writeParam(0x45, 0, 0,
                            Kt1213Protocol.encodeInt16((int) (vol.volFR * 10.0)), false);
                }
            }
            // The final status is always reported under Tag 0x44, even when it came from the Tag
            // 0x45 write.
            callback.onWriteResult(0x44, status);
        }
    }

    /** Read Tag 0x44/0x45 and return one composite Vol parameter set. */
    public void readVolume(WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            WpVolumeParams vol = new WpVolumeParams();
            // Both tags are always read before any check, so one failed side does not stop the
            // other read.
            byte[] left = session.readData(0x44);
            byte[] right = session.readData(0x45);
            // The call fails only when both reads returned null. If one side is missing, its field
            // simply stays null.
            if (left == null && right == null) {
                callback.onVolumeRead(-1, null);
                return;
            }
            // A payload shorter than two bytes leaves the field null instead of failing. A raw
            // value of -123 decodes as -12.3.
            if (left != null && left.length >= 2) {
                vol.volFL = Kt1213Protocol.readInt16(0, left) / 10.0;
            }
            if (right != null && right.length >= 2) {
                vol.volFR = Kt1213Protocol.readInt16(0, right) / 10.0;
            }
            callback.onVolumeRead(0, vol);
        }
    }

    /**
     * Write Surround, Reverberation, and Enable parameters under Tag 0x46.
     */
    public void writeSurroundRever(WpSurroundReverParams params, WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            // A null parameter set is rejected with status -4 before anything is sent.
            if (params == null) {
                callback.onWriteResult(0x46, -4);
                return;
            }
            // Tag 0x46 holds eight signed 16-bit values scaled by 10 at offsets 0 to 14, then
            // single bytes at offsets 16 to 23. Each non-null field is written on its own, and the
            // first nonzero status skips all later fields. Fields written before that failure stay
            // written.
            int status = 0;
            // Each 16-bit value is its dB figure times 10, truncated: -3.25 becomes -32.
            if (params.centerVol != null) {
                status = session.writeParam(0x46, 0x80, 0,
                        Kt1213Protocol.encodeInt16((int) (params.centerVol * 10.0)), false);
            }
            if (status == 0 && params.srdLVol != null) {
                status = session.writeParam(0x46, 0x80, 2,
                        Kt1213Protocol.encodeInt16((int) (params.srdLVol * 10.0)), false);
            }
            if (status == 0 && params.srdRVol != null) {
                status = session.writeParam(0x46, 0x80, 4,
                        Kt1213Protocol.encodeInt16((int) (params.srdRVol * 10.0)), false);
            }
            if (status == 0 && params.frontLVol != null) {
                status = session.writeParam(0x46, 0x80, 6,
                        Kt1213Protocol.encodeInt16((int) (params.frontLVol * 10.0)), false);
            }
            if (status == 0 && params.frontRVol != null) {
                status = session.writeParam(0x46, 0x80, 8,
                        Kt1213Protocol.encodeInt16((int) (params.frontRVol * 10.0)), false);
            }
            if (status == 0 && params.baekLVol != null) {
                status = session.writeParam(0x46, 0x80, 10,
                        Kt1213Protocol.encodeInt16((int) (params.baekLVol * 10.0)), false);
            }
            if (status == 0 && params.baekRVol != null) {
                status = session.writeParam(0x46, 0x80, 12,
                        Kt1213Protocol.encodeInt16((int) (params.baekRVol * 10.0)), false);
            }
            if (status == 0 && params.lfeVol != null) {
                status = session.writeParam(0x46, 0x80, 14,
                        Kt1213Protocol.encodeInt16((int) (params.lfeVol * 10.0)), false);
            }
            if (status == 0 && params.revMode != null) {
                // The integer is narrowed to its low 8 bits.
                status = session.writeParam(0x46, 0x80, 16, new byte[]{(byte) (int) params.revMode}, false);
            }
            if (status == 0 && params.enable != null) {
                status = session.writeParam(0x46, 0x80, 17, new byte[]{(byte) (int) params.enable}, false);
            }
            if (status == 0 && params.virtualDry != null) {
                // The double is scaled by 10 and then narrowed to a byte, so 2.5 becomes 25. Only
                // 0 to 25.5 reads back unchanged through the unsigned decode in readSurroundRever.
                status = session.writeParam(0x46, 0x80, 18,
                        new byte[]{(byte) (params.virtualDry * 10.0)}, false);
            }
            if (status == 0 && params.virtualWet != null) {
                status = session.writeParam(0x46, 0x80, 19,
                        new byte[]{(byte) (params.virtualWet * 10.0)}, false);
            }
            if (status == 0 && params.revDry != null) {
                status = session.writeParam(0x46, 0x80, 20,
                        new byte[]{(byte) (params.revDry * 10.0)}, false);
            }
            if (status == 0 && params.revWet != null) {
                status = session.writeParam(0x46, 0x80, 21,
                        new byte[]{(byte) (params.revWet * 10.0)}, false);
            }
            if (status == 0 && params.rev2Damping != null) {
                // Damping and decay use a scale of 100: 0.5 is sent as 50.
                status = session.writeParam(0x46, 0x80, 22,
                        new byte[]{(byte) (params.rev2Damping * 100.0)}, false);
            }
            if (status == 0 && params.rev2Decay != null) {
                status = session.writeParam(0x46, 0x80, 23,
                        new byte[]{(byte) (params.rev2Decay * 100.0)}, false);
            }
            // Reports either 0 or the first failing status, never a per-field result.
            callback.onWriteResult(0x46, status);
        }
    }

    public void readSurroundRever(WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            byte[] payload = session.readData(0x46);
            // Only a null payload is a failure here.
            if (payload == null) {
                callback.onSurroundReverRead(-1, null);
                return;
            }
            WpSurroundReverParams params = new WpSurroundReverParams();
            // A payload shorter than 24 bytes still reports status 0, with every field left null.
            if (payload.length >= 24) {
                params.centerVol = Kt1213Protocol.readInt16(0, payload) / 10.0;
                params.srdLVol = Kt1213Protocol.readInt16(2, payload) / 10.0;
                params.srdRVol = Kt1213Protocol.readInt16(4, payload) / 10.0;
                params.frontLVol = Kt1213Protocol.readInt16(6, payload) / 10.0;
                params.frontRVol = Kt1213Protocol.readInt16(8, payload) / 10.0;
                params.baekLVol = Kt1213Protocol.readInt16(10, payload) / 10.0;
                params.baekRVol = Kt1213Protocol.readInt16(12, payload) / 10.0;
                params.lfeVol = Kt1213Protocol.readInt16(14, payload) / 10.0;
                // The byte fields are decoded as unsigned. The mix levels are divided by 10 (25
                // gives 2.5), and damping and decay by 100 (50 gives 0.5).
                params.revMode = payload[16] & 0xFF;
                params.enable = payload[17] & 0xFF;
                params.virtualDry = (payload[18] & 0xFF) / 10.0;
                params.virtualWet = (payload[19] & 0xFF) / 10.0;
                params.revDry = (payload[20] & 0xFF) / 10.0;
                params.revWet = (payload[21] & 0xFF) / 10.0;
                params.rev2Damping = (payload[22] & 0xFF) / 100.0;
                params.rev2Decay = (payload[23] & 0xFF) / 100.0;
            }
            callback.onSurroundReverRead(0, params);
        }
    }

    /** Write Virtual Bass parameters under Tag 0x4A. */
    public void writeVirtualBass(WpVirtualBassParams params, WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            // A null parameter set is rejected with status -4.
            if (params == null) {
                callback.onWriteResult(0x4A, -4);
                return;
            }
            // Layout: cutoff in bytes 0 and 1, intensity in byte 2, hpf in bytes 3 and 4, enable
            // in byte 5, hpfEn in byte 6. That is seven bytes, matching the length check in
            // readVirtualBass.
            int status = 0;
            if (params.cutoff != null) {
                // Cutoff and hpf are sent unscaled; intValue truncates, so 120.7 is sent as 120.
                status = session.writeParam(0x4A, 0x80, 0, Kt1213Protocol.encodeInt16(params.cutoff.intValue()), false);
            }
            if (status == 0 && params.intensity != null) {
                // Intensity is truncated to an int and then narrowed to its low 8 bits.
                status = session.writeParam(0x4A, 0x80, 2, new byte[]{(byte) params.intensity.intValue()}, false);
            }
            if (status == 0 && params.hpf != null) {
                status = session.writeParam(0x4A, 0x80, 3, Kt1213Protocol.encodeInt16(params.hpf.intValue()), false);
            }
            if (status == 0 && params.enable != null) {
                status = session.writeParam(0x4A, 0x80, 5, new byte[]{(byte) (int) params.enable}, false);
            }
            if (status == 0 && params.hpfEn != null) {
                status = session.writeParam(0x4A, 0x80, 6, new byte[]{(byte) (int) params.hpfEn}, false);
            }
            // As in the other writers, the first nonzero status stops the remaining fields and is
            // the status reported.
            callback.onWriteResult(0x4A, status);
        }
    }

    public void readVirtualBass(WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            byte[] payload = session.readData(0x4A);
            if (payload == null) {
                callback.onVirtualBassRead(-1, null);
                return;
            }
            WpVirtualBassParams params = new WpVirtualBassParams();
            // A payload shorter than seven bytes yields an empty parameter set with status 0.
            if (payload.length >= 7) {
                // Both 16-bit fields are read as unsigned and boxed as doubles without scaling,
                // mirroring the unscaled write.
                params.cutoff = (double) Kt1213Protocol.readUInt16(0, payload);
                params.intensity = (double) (payload[2] & 0xFF);
                params.hpf = (double) Kt1213Protocol.readUInt16(3, payload);
                params.enable = payload[5] & 0xFF;
                params.hpfEn = payload[6] & 0xFF;
            }
            callback.onVirtualBassRead(0, params);
        }
    }

    public void writeCompressor(WpCompressorParams params, WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            // A null parameter set is rejected with status -4.
            if (params == null) {
                callback.onWriteResult(0x4C, -4);
                return;
            }
            int status = 0;
            // Offset 0: pointDb (Double, x0.1, signed 16-bit) -> check pointDb != null
            if (params.pointDb != null) {
                status = session.writeParam(0x4C, 0x80, 0,
                        Kt1213Protocol.encodeInt16((int) (params.pointDb * 10.0)), false);
            }
            // Offset 2: compRatio (Double, x0.1) -> check compRatio != null
            if (status == 0 && params.compRatio != null) {
                status = session.writeParam(0x4C, 0x80, 2,
                        Kt1213Protocol.encodeInt16((int) (params.compRatio * 10.0)), false);
            }
            // Offset 3: expandRatio (Double, x0.01) -> check expandRatio != null
            if (status == 0 && params.expandRatio != null) {
                status = session.writeParam(0x4C, 0x80, 3,
                        new byte[]{(byte) (params.expandRatio * 100.0)}, false);
            }
            // Offset 4 (16-bit): aveMs (Double) -> check aveMs != null
            if (status == 0 && params.aveMs != null) {
                status = session.writeParam(0x4C, 0x80, 4,
                        Kt1213Protocol.encodeInt16(params.aveMs.intValue()), false);
            }
            // Offset 6: comp (Integer) -> check comp != null
            if (status == 0 && params.comp != null) {
                status = session.writeParam(0x4C, 0x80, 6, new byte[]{(byte) (int) params.comp}, false);
            }
            // Offset 7: soft (Integer) -> check soft != null
            if (status == 0 && params.soft != null) {
                status = session.writeParam(0x4C, 0x80, 7, new byte[]{(byte) (int) params.soft}, false);
            }
            // Offset 8: enable (Integer) -> check enable != null
            if (status == 0 && params.enable != null) {
                status = session.writeParam(0x4C, 0x80, 8, new byte[]{(byte) (int) params.enable}, false);
            }
            // Offset 9 (16-bit): gATMs (Double, x100) -> check gATMs != null
            if (status == 0 && params.gATMs != null) {
                // With a scale of 100, an attack time of 1.5 ms is sent as 150.
                status = session.writeParam(0x4C, 0x80, 9,
                        Kt1213Protocol.encodeInt16((int) (params.gATMs * 100.0)), false);
            }
            // Offset 11 (16-bit): gRTMs (Double) -> check gRTMs != null
            if (status == 0 && params.gRTMs != null) {
                status = session.writeParam(0x4C, 0x80, 11,
                        Kt1213Protocol.encodeInt16(params.gRTMs.intValue()), false);
            }
            // Reports 0 only when every non-null field was written; otherwise it reports the first
            // failing status.
            callback.onWriteResult(0x4C, status);
        }
    }

    public void readCompressor(WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            byte[] payload = session.readData(0x4C);
            if (payload == null) {
                callback.onCompressorRead(-1, null);
                return;
            }
            WpCompressorParams params = new WpCompressorParams();
            // Thirteen bytes are needed to reach the 16-bit field at offsets 11 and 12. A shorter
            // payload leaves every field null but still reports status 0.
            if (payload.length >= 13) {
                params.pointDb = Kt1213Protocol.readInt16(0, payload) / 10.0;
                // Read back as a single unsigned byte divided by 10, so 25 gives 2.5.
                params.compRatio = (payload[2] & 0xFF) / 10.0;
                params.expandRatio = (payload[3] & 0xFF) / 100.0;
                params.aveMs = (double) Kt1213Protocol.readUInt16(4, payload);
                params.comp = payload[6] & 0xFF;
                params.soft = payload[7] & 0xFF;
                params.enable = payload[8] & 0xFF;
                // The raw unsigned value is divided by 100, so 150 gives 1.5 ms.
                params.gATMs = Kt1213Protocol.readUInt16(9, payload) / 100.0;
                params.gRTMs = (double) Kt1213Protocol.readUInt16(11, payload);
            }
            callback.onCompressorRead(0, params);
        }
    }

    public void writeLimiter(WpLimiterParams params, WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            // A null parameter set is rejected with status -4.
            if (params == null) {
                callback.onWriteResult(0x50, -4);
                return;
            }
            // Tag 0x50 spans offsets 0 to 17: pointDb, soft, enable, then four 16-bit timings at 4
            // to 11, aveMs at 12 and 13, peskrmsSel at 14, lookAheadHs at 15 and 16, and
            // pkLookAhead at 17. That is 18 bytes, matching readLimiter's length check.
            int status = 0;
            if (params.pointDb != null) {
                status = session.writeParam(0x50, 0x80, 0,
                        Kt1213Protocol.encodeInt16((int) (params.pointDb * 10.0)), false);
            }
            if (status == 0 && params.soft != null) {
                status = session.writeParam(0x50, 0x80, 2, new byte[]{(byte) (int) params.soft}, false);
            }
            if (status == 0 && params.enable != null) {
                status = session.writeParam(0x50, 0x80, 3, new byte[]{(byte) (int) params.enable}, false);
            }
            if (status == 0 && params.gAtMs != null) {
                // The attack timings are scaled by 100, while the release times and aveMs are sent
                // truncated and unscaled.
                status = session.writeParam(0x50, 0x80, 4,
                        Kt1213Protocol.encodeInt16((int) (params.gAtMs * 100.0)), false);
            }
            if (status == 0 && params.gRtMs != null) {
                status = session.writeParam(0x50, 0x80, 6,
                        Kt1213Protocol.encodeInt16(params.gRtMs.intValue()), false);
            }
            if (status == 0 && params.pkATMs != null) {
                status = session.writeParam(0x50, 0x80, 8,
                        Kt1213Protocol.encodeInt16((int) (params.pkATMs * 100.0)), false);
            }
            if (status == 0 && params.pkRTMs != null) {
                status = session.writeParam(0x50, 0x80, 10,
                        Kt1213Protocol.encodeInt16(params.pkRTMs.intValue()), false);
            }
            if (status == 0 && params.aveMs != null) {
                status = session.writeParam(0x50, 0x80, 12,
                        Kt1213Protocol.encodeInt16(params.aveMs.intValue()), false);
            }
            if (status == 0 && params.peskrmsSel != null) {
                status = session.writeParam(0x50, 0x80, 14, new byte[]{(byte) (int) params.peskrmsSel}, false);
            }
            if (status == 0 && params.lookAheadHs != null) {
                // The look-ahead is scaled by 100 and sent as a 16-bit value starting at the odd
                // offset 15.
                status = session.writeParam(0x50, 0x80, 15,
                        Kt1213Protocol.encodeInt16((int) (params.lookAheadHs * 100.0)), false);
            }
            if (status == 0 && params.pkLookAhead != null) {
                status = session.writeParam(0x50, 0x80, 17,
                        new byte[]{(byte) (int) params.pkLookAhead}, false);
            }
            // All limiter writes share one reported status, which is the first failure or 0.
            callback.onWriteResult(0x50, status);
        }
    }

    public void readLimiter(WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            byte[] payload = session.readData(0x50);
            if (payload == null) {
                callback.onLimiterRead(-1, null);
                return;
            }
            WpLimiterParams params = new WpLimiterParams();
            // A payload shorter than 18 bytes yields an empty parameter set with status 0.
            if (payload.length >= 18) {
                params.pointDb = Kt1213Protocol.readInt16(0, payload) / 10.0;
                params.soft = payload[2] & 0xFF;
                params.enable = payload[3] & 0xFF;
                // The ×100 fields are divided back: a raw 250 gives 2.5 ms.
                params.gAtMs = Kt1213Protocol.readUInt16(4, payload) / 100.0;
                params.gRtMs = (double) Kt1213Protocol.readUInt16(6, payload);
                params.pkATMs = Kt1213Protocol.readUInt16(8, payload) / 100.0;
                params.pkRTMs = (double) Kt1213Protocol.readUInt16(10, payload);
                params.aveMs = (double) Kt1213Protocol.readUInt16(12, payload);
                params.peskrmsSel = payload[14] & 0xFF;
                // Read as unsigned 16-bit from offsets 15 and 16, then divided by 100.
                params.lookAheadHs = Kt1213Protocol.readUInt16(15, payload) / 100.0;
                params.pkLookAhead = payload[17] & 0xFF;
            }
            callback.onLimiterRead(0, params);
        }
    }

    /**
     * ID 0: EQ effect settings index (0~3).
     */
    public void writeEffectIndex(int index, WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            // An out-of-range index is rejected with -4 before any frame is built.
            if (index < 0 || index > 3) {
                callback.onWriteResult(0x00, -4);
                return;
            }
            // The raw frame carries command ID 0 and the index byte. Only the boolean from
            // writeBytes is used, mapped to 0 or -2, and no reply is parsed.
            callback.onWriteResult(0x00, session.writeBytes(
                    Kt1213Framer.buildCommand(0x00, (byte) index)) ? 0 : -2);
        }
    }

    public void readEffectIndex(WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            byte[] response = session.requestInfo(0x00, 1);
            // parseReply's result is checked for null before any field is used.
            Kt1213Reply reply = Kt1213Framer.parseReply(response);
            // For ID 0 the reply status must be 0, whereas the EQ tag reads below require the
            // status to equal their own command ID. Any failure collapses to -1.
            if (reply == null || reply.status != 0 || reply.data.length < 1) {
                callback.onEffectIndexRead(-1, -1);
                return;
            }
            callback.onEffectIndexRead(0, reply.data[0] & 0xFF);
        }
    }

    /**
     * ID 3: write EQ Tag ID (Offset 0 index + Offset 1 value).
     */
    public void writeEqTagId(int tagId, WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            // The frame carries index 0 followed by the low byte of tagId, so 0x1FF is sent as
            // 0xFF.
            callback.onWriteResult(0x03, session.writeBytes(
                    Kt1213Framer.buildCommand(0x03, (byte) 0,
                            (byte) (tagId & 0xFF))) ? 0 : -2);
        }
    }

    public void readEqTagId(WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            byte[] response = session.requestInfo(0x03, 2);
            Kt1213Reply reply = Kt1213Framer.parseReply(response);
            // A reply is accepted only if its status equals 0x03 and it has at least two data
            // bytes.
            if (reply == null || reply.status != 0x03 || reply.data.length < 2) {
                callback.onEqTagIdRead(-1, -1);
                return;
            }
            // The value comes from data byte 1, matching the write layout where byte 0 is the
            // index.
            callback.onEqTagIdRead(0, reply.data[1] & 0xFF);
        }
    }

    /**
     * ID 5: write eMic EQ Tag ID (Offset 0 index + Offset 1 value).
     */
    public void writeAdcEqTagId(int tagId, WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            // Same frame layout as writeEqTagId, but under command ID 0x05.
            callback.onWriteResult(0x05, session.writeBytes(
                    Kt1213Framer.buildCommand(0x05, (byte) 0,
                            (byte) (tagId & 0xFF))) ? 0 : -2);
        }
    }

    public void readAdcEqTagId(WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            byte[] response = session.requestInfo(0x05, 2);
            Kt1213Reply reply = Kt1213Framer.parseReply(response);
            // A reply is accepted only if its status equals 0x05 and it has at least two data
            // bytes; the value is taken from byte 1.
            if (reply == null || reply.status != 0x05 || reply.data.length < 2) {
                callback.onAdcEqTagIdRead(-1, -1);
                return;
            }
            callback.onAdcEqTagIdRead(0, reply.data[1] & 0xFF);
        }
    }

    /**
     * ID 1: save to flash.
     */
    public void saveToFlash(WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            // The frame carries a single zero byte as its payload, and only the send result is
            // reported.
            callback.onWriteResult(0x01, session.writeBytes(Kt1213Framer.buildCommand(0x01, (byte) 0)) ? 0 : -2);
        }
    }

    /**
     * ID 2: erase one EQ flash region (Offset 0 index, 0~3).
     */
    public void eraseEqFlash(int eqIndex, WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            // The index is limited to 0 to 3, the same range writeEffectIndex accepts.
            if (eqIndex < 0 || eqIndex > 3) {
                callback.onWriteResult(0x02, -4);
                return;
            }
            // The validated index becomes the frame's only data byte under ID 0x02.
            callback.onWriteResult(0x02, session.writeBytes(
                    Kt1213Framer.buildCommand(0x02, (byte) eqIndex)) ? 0 : -2);
        }
    }

    /**
     * ID 2: erase all EQ flash regions (Offset 0 0xFF).
     */
    public void eraseAllEqFlash(WpKT1213MT2000DeviceCallback callback) {
        synchronized (session) {
            // Skips eraseEqFlash's range check to send 0xFF under the same ID 0x02, reported under
            // the same tag.
            callback.onWriteResult(0x02, session.writeBytes(Kt1213Framer.buildCommand(0x02, (byte) 0xFF)) ? 0 : -2);
        }
    }

    /**
     * Read firmware version.
     */
    public void readFirmwareVersion(WpKT1213MT2000DeviceCallback callback) {
        // Unlike every other public method here, this one takes no session lock, and the callback
        // goes straight to the session.
        session.readFirmwareVersion(callback);
    }
}

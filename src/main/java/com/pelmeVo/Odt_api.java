/*
 * Drives a USB bulk protocol that reads and writes a device's flash and RAM and updates its
 * firmware. odt_init picks an OUT/IN endpoint pair and claims its interface, and every later call
 * goes through that pair and the connection held by the getInstance singleton. The odt_cmd_*
 * methods frame a request with Message and pass it to odt_transmit, which sends it in zero-padded
 * 512-byte packets and feeds reply bytes back to Message. Each accepts a reply only if its command
 * code is the request code plus 256. getVersion, getChipId and toUpdateState write raw 64-byte
 * packets instead. update gets an image, rewrites its flag word and checksum table, writes its
 * first non-empty segment to flash and ends with a reboot command.
 */
package com.pelmeVo;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;

import com.cynevan.musicbox.ui.device.USBOtaActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class Odt_api {
    /**
     * Single shared instance, created lazily by getInstance; all callers share its connection and
     * endpoint fields, so odt_init affects every user.
     */
    static Odt_api odt_api;
    /**
     * odt_transmit splits and zero-pads every outgoing frame to this size, and each receive buffer
     * it uses has this size too.
     */
    private final int usb_pack_size = 512;
    /**
     * Bulk OUT endpoint chosen by odt_init; every write, framed or raw, goes here.
     */
    UsbEndpoint endpoint ;
    /**
     * Endpoint paired with endpoint by odt_init; every reply is read from here.
     */
    UsbEndpoint inEndPoint ;
    /**
     * Sequence byte passed to every Message.msg_create call; no method here assigns it, so it
     * stays 0.
     */
    private byte msg_seq = 0;
    /**
     * Last device and connection given to odt_init, compared by reference there to skip repeated
     * setup for the same pair.
     */
    private UsbDevice mUsbDevice = null;
    private UsbDeviceConnection mUsbDevConn = null;
    public static Odt_api getInstance() {
        if (odt_api == null) {
            odt_api = new Odt_api();
        }
        return odt_api;
    }

    /**
     * Searches for endpoints only when the device or connection differs by reference from the
     * stored ones, so a second call with the same pair keeps the current endpoints and claim. A
     * null device leaves both endpoints null.
     */
    public void odt_init(UsbDevice usbDevice, UsbDeviceConnection usbConn) {
        if (usbDevice == mUsbDevice && usbConn == mUsbDevConn)
            return;

        // Cleared first so that a failed search leaves no endpoint from a previous device.
        endpoint = null;
        inEndPoint = null;
        mUsbDevice = usbDevice;
        mUsbDevConn = usbConn;

        UsbInterface usb_intface = null;

        // Only configuration 0 is searched, and its interfaces are visited from the last one down
        // to the first.
        if (mUsbDevice != null && mUsbDevice.getConfigurationCount() > 0) {
            UsbConfiguration usb_cfg = mUsbDevice.getConfiguration(0);
            for (int i = usb_cfg.getInterfaceCount() - 1; i >= 0; i--) {
                usb_intface = usb_cfg.getInterface(i);
                int endpoint_num = usb_intface.getEndpointCount();
                // An interface with fewer than two endpoints can't hold an OUT/IN pair, so it is
                // passed over.
                if (endpoint_num > 1) {
                    for (int j = 0; j < endpoint_num; j++) {
                        UsbEndpoint ep = usb_intface.getEndpoint(j);
                        // Accepts an OUT endpoint whose max packet size is 64 or 512; OUT
                        // endpoints of other sizes are passed over.
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT &&
                                (ep.getMaxPacketSize() == 64 || ep.getMaxPacketSize() == 512
                                /*512一般使用高速模式*/)) {
                            endpoint = ep;
                            // ++j runs before %2, so an OUT endpoint at index 0 is paired with
                            // endpoint 1, and one at index 1 with endpoint 0.
                            inEndPoint = usb_intface.getEndpoint(++j%2);
                            break;
                        }
                    }
                }
                // Stops at the first interface that yields a match, so lower-numbered interfaces
                // aren't examined.
                if (endpoint != null)
                    break;
            }
        }

        // usb_intface still holds the last interface visited even without a match, so endpoint is
        // what shows a match was found; force=true lets Android detach a kernel driver holding the
        // interface.
        if (usb_intface != null && endpoint != null)
            mUsbDevConn.claimInterface(usb_intface, true);
    }

    //run command：send the message in 512-byte packets and wait for the reply
    //input args: send message, receive message and timeout (ms)
    //return value: if success return 0, else return error type
    private int odt_transmit(Message msg_send, Message msg_recv, int timeout) {
        // Returns -1 when a packet write moves fewer than 512 bytes, -2 when a read returns
        // nothing or an error, -3 when the deadline passes before a full reply, and -4 on any
        // exception. Example: a 600-byte frame goes out as one full 512-byte packet, then 88 data
        // bytes followed by 424 zeros.
        byte[] raw_data = msg_send.msg_to_array();
        try {
            int remain_data_size = raw_data.length;
            int raw_data_offset = 0;
            byte[] send_buffer = new byte[usb_pack_size];
            while (remain_data_size > 0) {
                int transfer_size = remain_data_size > usb_pack_size ? usb_pack_size
                        : remain_data_size;
                int i;
                for (i = 0; i < transfer_size; i++) {
                    send_buffer[i] = raw_data[raw_data_offset + i];
                }
                // send_buffer is reused across packets, so without this zero fill the tail of the
                // last packet would carry bytes from the packet before it.
                for (; i < usb_pack_size; i++) {
                    send_buffer[i] = 0;
                }
                // Each packet write waits at most 1000 ms whatever the timeout argument is; that
                // argument applies only to the reply phase.
                if (mUsbDevConn.bulkTransfer(endpoint, send_buffer, usb_pack_size, 1000) < usb_pack_size)
                    return -1;
                remain_data_size -= transfer_size;
                raw_data_offset += transfer_size;
            }

            boolean recv_finish = false;
            // The deadline is checked only between reads, and each read may block for up to 1000
            // ms, so the reply phase can run about a second past timeout.
            long timeout_mark = System.currentTimeMillis() + timeout;
            do {
                //receive packet
                byte[] receive_buffer = new byte[usb_pack_size];
                int transfer_ret = mUsbDevConn.bulkTransfer(inEndPoint, receive_buffer, receive_buffer.length, 1000);
                if (transfer_ret <= 0)
                    return -2;

                // Bytes go to msg_recv one at a time until it reports a finished frame; any bytes
                // after that point in the same packet are dropped.
                for (int i = 0; i < usb_pack_size; i++) {
                    if (msg_recv.msg_recv_handler(receive_buffer[i])) {
                        recv_finish = true;
                        break;
                    }
                }
            } while (!recv_finish && System.currentTimeMillis() < timeout_mark);

            if (!recv_finish)
                return -3;

            return 0;
        } catch (Exception e) {
            return -4;
        }
    }

    /**
     * Sends request code 272 with an empty body and accepts only reply code 528. The first
     * msg_head.length body bytes are appended to spv_info, which isn't cleared first. update reads
     * the chip ID from offset 40 of this payload.
     */
    public int odt_cmd_handshake(ArrayList<Byte> spv_info) {
        Message msg_send = new Message(), msg_recv = new Message();
        msg_send.msg_create((short) 272, msg_seq, (byte) 1, new byte[0]);
        int ret = odt_transmit(msg_send, msg_recv, 500);
        if(ret != 0)
            return -1;
        if(msg_recv.msg_head.cmd != 528)
            return -1;
        for(int i = 0 ; i < msg_recv.msg_head.length ; i++)
            spv_info.add(msg_recv.msg_body.content[i]);
        return 0;
    }
    /**
     * The body is start address, total length and slice size as three 32-bit words, lowest byte
     * first, then four zero bytes, 16 bytes in all. The flash read and both RAM area commands use
     * the same layout.
     */
    public int odt_cmd_set_flash_write_area(int start_addr, int data_length, int data_slice) {
        Message msg_send = new Message(), msg_recv = new Message();
        ArrayList<Byte> spv_info = new ArrayList<Byte>();
        spv_info.add((byte) ((start_addr >> 0) & 0x000000FF));
        spv_info.add((byte) ((start_addr >> 8) & 0x000000FF));
        spv_info.add((byte) ((start_addr >> 16) & 0x000000FF));
        spv_info.add((byte) ((start_addr >> 24) & 0x000000FF));

        spv_info.add((byte) ((data_length >> 0) & 0x000000FF));
        spv_info.add((byte) ((data_length >> 8) & 0x000000FF));
        spv_info.add((byte) ((data_length >> 16) & 0x000000FF));
        spv_info.add((byte) ((data_length >> 24) & 0x000000FF));

        spv_info.add((byte) ((data_slice >> 0) & 0x000000FF));
        spv_info.add((byte) ((data_slice >> 8) & 0x000000FF));
        spv_info.add((byte) ((data_slice >> 16) & 0x000000FF));
        spv_info.add((byte) ((data_slice >> 24) & 0x000000FF));

        spv_info.add((byte) 0x00);
        spv_info.add((byte) 0x00);
        spv_info.add((byte) 0x00);
        spv_info.add((byte) 0x00);
        msg_send.msg_create((short) 288, msg_seq, (byte) 0, Message.toPrimitives(spv_info));
        // The reply timeout grows by 100 ms per whole 4096 bytes and is capped at 30000 ms:
        // 1,048,576 bytes gives 500 + 256 * 100 = 26100 ms, and from 1,208,320 bytes up it is
        // 30000.
        int timeout = 500 + (data_length/4096) * 100;
        timeout = timeout >= 30000 ? 30000 : timeout;
        int ret = odt_transmit(msg_send, msg_recv, timeout);
        if(ret != 0)
            return -1;
        if(msg_recv.msg_head.cmd != 544)
            return -1;
        return 0;
    }
    /**
     * Besides the reply code, the first reply body byte is treated as a status and must be 0.
     * update calls this after odt_cmd_set_flash_write_area, with at most 256 bytes per call.
     */
    public int odt_cmd_write_flash_data(byte[] data) {
        Message msg_send = new Message(), msg_recv = new Message();
        msg_send.msg_create((short) 289, msg_seq, (byte) 0, data);
        int ret = odt_transmit(msg_send, msg_recv, 1000);
        if(ret != 0)
            return -1;
        if(msg_recv.msg_head.cmd != 545)
            return -1;
        if(msg_recv.msg_body.content[0] != 0x00)
            return -1;
        return 0;
    }
    /**
     * odt_read_flash always passes a 256-byte slice here and then calls odt_cmd_read_flash_data
     * once per 256 bytes requested.
     */
    public int odt_cmd_set_flash_read_area(int start_addr, int data_length, int data_slice) {
        Message msg_send = new Message(), msg_recv = new Message();
        ArrayList<Byte> spv_info = new ArrayList<Byte>();
        spv_info.add((byte) ((start_addr >> 0) & 0x000000FF));
        spv_info.add((byte) ((start_addr >> 8) & 0x000000FF));
        spv_info.add((byte) ((start_addr >> 16) & 0x000000FF));
        spv_info.add((byte) ((start_addr >> 24) & 0x000000FF));

        spv_info.add((byte) ((data_length >> 0) & 0x000000FF));
        spv_info.add((byte) ((data_length >> 8) & 0x000000FF));
        spv_info.add((byte) ((data_length >> 16) & 0x000000FF));
        spv_info.add((byte) ((data_length >> 24) & 0x000000FF));

        spv_info.add((byte) ((data_slice >> 0) & 0x000000FF));
        spv_info.add((byte) ((data_slice >> 8) & 0x000000FF));
        spv_info.add((byte) ((data_slice >> 16) & 0x000000FF));
        spv_info.add((byte) ((data_slice >> 24) & 0x000000FF));

        spv_info.add((byte) 0x00);
        spv_info.add((byte) 0x00);
        spv_info.add((byte) 0x00);
        spv_info.add((byte) 0x00);
        msg_send.msg_create((short) 290, msg_seq, (byte) 0, Message.toPrimitives(spv_info));
        int ret = odt_transmit(msg_send, msg_recv, 1000);
        if(ret != 0)
            return -1;
        if(msg_recv.msg_head.cmd != 546)
            return -1;
        return 0;
    }
    /**
     * data is cleared before the exchange and filled only on success, so any failure leaves it
     * empty.
     */
    public int odt_cmd_read_flash_data(ArrayList<Byte> data) {
        data.clear();
        Message msg_send = new Message(), msg_recv = new Message();
        msg_send.msg_create((short) 291, msg_seq, (byte) 0, new byte[0]);
        int ret = odt_transmit(msg_send, msg_recv, 1000);
        if(ret != 0)
            return -1;
        if(msg_recv.msg_head.cmd != 547)
            return -1;
        for(int i = 0 ; i < msg_recv.msg_head.length ; i++)
            data.add(msg_recv.msg_body.content[i]);
        return 0;
    }
    /**
     * update sends this only after the first non-empty segment has been fully written; a zero
     * return means reply code 548 came back.
     */
    public int odt_cmd_end_and_reboot() {
        Message msg_send = new Message(), msg_recv = new Message();
        msg_send.msg_create((short) 292, msg_seq, (byte) 0, new byte[0]);
        int ret = odt_transmit(msg_send, msg_recv, 1000);
        if(ret != 0)
            return -1;
        if(msg_recv.msg_head.cmd != 548)
            return -1;
        return 0;
    }
    /**
     * Stores Message.bytesToInt of the start of the reply body in id[0]; id needs at least one
     * element and is left untouched on failure.
     */
    public int odt_cmd_read_flash_id(int[] id) {
        Message msg_send = new Message(), msg_recv = new Message();
        msg_send.msg_create((short) 293, msg_seq, (byte) 0, new byte[0]);
        int ret = odt_transmit(msg_send, msg_recv, 1000);
        if(ret != 0)
            return -1;
        if(msg_recv.msg_head.cmd != 549)
            return -1;
        id[0] = Message.bytesToInt(msg_recv.msg_body.content, 0);
        return 0;
    }
    /**
     * Same exchange pattern as odt_cmd_read_flash_id; sr[0] gets the decoded value only on
     * success.
     */
    public int odt_cmd_read_flash_sr(int[] sr) {
        Message msg_send = new Message(), msg_recv = new Message();
        msg_send.msg_create((short) 294, msg_seq, (byte) 0, new byte[0]);
        int ret = odt_transmit(msg_send, msg_recv, 1000);
        if(ret != 0)
            return -1;
        if(msg_recv.msg_head.cmd != 550)
            return -1;
        sr[0] = Message.bytesToInt(msg_recv.msg_body.content, 0);
        return 0;
    }
    /**
     * sr goes out as four bytes, lowest first, as the whole request body.
     */
    public int odt_cmd_write_flash_sr(int sr) {
        Message msg_send = new Message(), msg_recv = new Message();
        msg_send.msg_create((short) 295, msg_seq, (byte) 0,
                new byte[]{(byte) sr, (byte) (sr >> 8), (byte) (sr >> 16), (byte) (sr >> 24),});
        int ret = odt_transmit(msg_send, msg_recv, 1000);
        if(ret != 0)
            return -1;
        if(msg_recv.msg_head.cmd != 551)
            return -1;
        return 0;
    }
    /**
     * Same 16-byte body as the flash write-area command, but the reply timeout is a fixed 1000 ms
     * rather than scaled by length.
     */
    public int odt_cmd_set_ram_write_area(int start_addr, int data_length, int data_slice) {
        Message msg_send = new Message(), msg_recv = new Message();
        ArrayList<Byte> spv_info = new ArrayList<Byte>();
        spv_info.add((byte) ((start_addr >> 0) & 0x000000FF));
        spv_info.add((byte) ((start_addr >> 8) & 0x000000FF));
        spv_info.add((byte) ((start_addr >> 16) & 0x000000FF));
        spv_info.add((byte) ((start_addr >> 24) & 0x000000FF));

        spv_info.add((byte) ((data_length >> 0) & 0x000000FF));
        spv_info.add((byte) ((data_length >> 8) & 0x000000FF));
        spv_info.add((byte) ((data_length >> 16) & 0x000000FF));
        spv_info.add((byte) ((data_length >> 24) & 0x000000FF));

        spv_info.add((byte) ((data_slice >> 0) & 0x000000FF));
        spv_info.add((byte) ((data_slice >> 8) & 0x000000FF));
        spv_info.add((byte) ((data_slice >> 16) & 0x000000FF));
        spv_info.add((byte) ((data_slice >> 24) & 0x000000FF));

        spv_info.add((byte) 0x00);
        spv_info.add((byte) 0x00);
        spv_info.add((byte) 0x00);
        spv_info.add((byte) 0x00);
        msg_send.msg_create((short) 296, msg_seq, (byte) 0, Message.toPrimitives(spv_info));
        int ret = odt_transmit(msg_send, msg_recv, 1000);
        if(ret != 0)
            return -1;
        if(msg_recv.msg_head.cmd != 552)
            return -1;
        return 0;
    }
    /**
     * Unlike odt_cmd_write_flash_data, no status byte in the reply is checked; only the reply code
     * decides success.
     */
    public int odt_cmd_write_ram_data(byte[] data) {
        Message msg_send = new Message(), msg_recv = new Message();
        msg_send.msg_create((short) 297, msg_seq, (byte) 0, data);
        int ret = odt_transmit(msg_send, msg_recv, 1000);
        if(ret != 0)
            return -1;
        if(msg_recv.msg_head.cmd != 553)
            return -1;
        return 0;
    }
    public int odt_cmd_set_ram_read_area(int start_addr, int data_length, int data_slice) {
        Message msg_send = new Message(), msg_recv = new Message();
        ArrayList<Byte> spv_info = new ArrayList<Byte>();
        spv_info.add((byte) ((start_addr >> 0) & 0x000000FF));
        spv_info.add((byte) ((start_addr >> 8) & 0x000000FF));
        spv_info.add((byte) ((start_addr >> 16) & 0x000000FF));
        spv_info.add((byte) ((start_addr >> 24) & 0x000000FF));

        spv_info.add((byte) ((data_length >> 0) & 0x000000FF));
        spv_info.add((byte) ((data_length >> 8) & 0x000000FF));
        spv_info.add((byte) ((data_length >> 16) & 0x000000FF));
        spv_info.add((byte) ((data_length >> 24) & 0x000000FF));

        spv_info.add((byte) ((data_slice >> 0) & 0x000000FF));
        spv_info.add((byte) ((data_slice >> 8) & 0x000000FF));
        spv_info.add((byte) ((data_slice >> 16) & 0x000000FF));
        spv_info.add((byte) ((data_slice >> 24) & 0x000000FF));

        spv_info.add((byte) 0x00);
        spv_info.add((byte) 0x00);
        spv_info.add((byte) 0x00);
        spv_info.add((byte) 0x00);
        msg_send.msg_create((short) 298, msg_seq, (byte) 0, Message.toPrimitives(spv_info));
        int ret = odt_transmit(msg_send, msg_recv, 1000);
        if(ret != 0)
            return -1;
        if(msg_recv.msg_head.cmd != 554)
            return -1;
        return 0;
    }
    /**
     * Copies the smaller of data.length and the reply length: with a 256-byte buffer and a
     * 100-byte reply, only data[0] to data[99] change and the rest keep their old values.
     */
    public int odt_cmd_read_ram_data(byte[] data) {
        Message msg_send = new Message(), msg_recv = new Message();
        msg_send.msg_create((short) 299, msg_seq, (byte) 0, new byte[0]);
        int ret = odt_transmit(msg_send, msg_recv, 1000);
        if(ret != 0)
            return -1;
        if(msg_recv.msg_head.cmd != 555)
            return -1;
        byte[] recv_data = Arrays.copyOf(msg_recv.msg_body.content, msg_recv.msg_head.length);
        System.arraycopy(recv_data, 0, data, 0, Math.min(data.length, recv_data.length));
        return 0;
    }
    /**
     * start_addr goes out as four bytes, lowest first, with request code 300, and reply code 556
     * is expected.
     */
    public int odt_cmd_ram_jump(int start_addr) {
        Message msg_send = new Message(), msg_recv = new Message();
        msg_send.msg_create((short) 300, msg_seq, (byte) 0,
                new byte[]{(byte) (start_addr), (byte) (start_addr >> 8), (byte) (start_addr >> 16), (byte) (start_addr >> 24),});
        int ret = odt_transmit(msg_send, msg_recv, 1000);
        if(ret != 0)
            return -1;
        if(msg_recv.msg_head.cmd != 556)
            return -1;
        return 0;
    }


    /**
     * Returns byte1 followed by byte2 in a new array; a null argument throws NullPointerException
     * at .length.
     */
    public static byte[] mergeByteArray(byte[] byte1,byte[] byte2){
        byte[] byt3=new byte[byte1.length+byte2.length];
        System.arraycopy(byte1, 0, byt3, 0, byte1.length);
        System.arraycopy(byte2, 0, byt3, byte1.length, byte2.length);
        return byt3;
    }

    /**
     * The body is pins immediately followed by mfps, with no separator or length field between
     * them.
     */
    public int odt_cmd_switch_flash(byte[] pins,byte[] mfps) {
        Message msg_send = new Message(), msg_recv = new Message();
        msg_send.msg_create((short) 303, msg_seq, (byte) 0, mergeByteArray(pins,mfps));
        int ret = odt_transmit(msg_send, msg_recv, 1000);
        if(ret != 0)
            return -1;
        if(msg_recv.msg_head.cmd != 559)
            return -1;
        return 0;
    }

    /**
     * Always requests 256-byte slices and reads as many as cover read_len: 64 bytes takes one read
     * and 600 bytes takes three. Any failing command ends the read with -1.
     */
    private int odt_read_flash(int start_addr, int read_len, int data_slice, ArrayList<Byte> data) {
        data.clear();
        //请求从FLASH的start_addr开始，读取read_len个字节，每段256字节
        int ret = odt_cmd_set_flash_read_area(start_addr, read_len, 256);
        if(ret != 0)
            return -1;
        // (read_len + 255) / 256 rounds up; read_len 0 gives no reads and then succeeds with empty
        // data.
        int times = ((read_len + 255) / 256);
        for(int i = 0 ; i < times ; i ++) {
            ArrayList<Byte> tmp = new ArrayList<Byte>();
            ret = odt_cmd_read_flash_data(tmp);
            if(ret != 0)
                return -1;
            for(int j = 0 ; j < tmp.size() ; j ++)
                data.add(tmp.get(j));
        }
        //读到的数据长度必须等于read_len，否则报错
        if(data.size() != read_len)
            return -1;
        return 0;
    }
    /**
     * Returns milliseconds since the epoch parsed from two strings whose flash addresses are held
     * in a 64-byte header at 0x48000000, or -1 on any failure. The header offsets used are 4 for a
     * marker word, 12 for a type word, and 20 and 24 for the two string addresses.
     */
    public long getCompiledTime() {
        //读取程序头
        ArrayList<Byte> program_head = new ArrayList<Byte>();
        int ret = odt_read_flash(0x48000000, 64, 256, program_head);
        if(ret != 0)
            return -1;
        //获取标志位，判断APP是否有效
        int sign = Message.bytesToInt(Message.toPrimitives(program_head), 0 + 4);
        //获取组成
        int type = Message.bytesToInt(Message.toPrimitives(program_head), 0 + 12);
        if(sign != 0x40565053)
            return -1;
        // Only the low byte of type is masked off, so any value from 0x4F414D00 to 0x4F414DFF
        // passes.
        if((type & 0xFFFFFF00) != 0x4F414D00)
            return -1;
        //获取编译日期字符串指针和编译时间字符串指针
        int compiled_name_pointer = Message.bytesToInt(Message.toPrimitives(program_head), 0 + 20);
        int compiled_time_pointer = Message.bytesToInt(Message.toPrimitives(program_head), 0 + 24);
        //从FLASH中按照指针取得编译日期和时间的字符串
        ArrayList<Byte> data = new ArrayList<Byte>();
        // Each string is read as a fixed 64 bytes and cut at the first zero; a string with no zero
        // in those 64 bytes is kept whole at 64 bytes.
        ret = odt_read_flash(compiled_name_pointer, 64, 256, data);
        if(ret != 0)
            return -1;
        ArrayList<Byte> compiled_name_bytes = new ArrayList<Byte>();
        for(int i = 0 ; i < data.size() ; i ++) {
            if(data.get(i) == 0x00)
                break;
            compiled_name_bytes.add(data.get(i));
        }
        // Reusing data here works because odt_read_flash clears the list before filling it.
        ret = odt_read_flash(compiled_time_pointer, 64, 256, data);
        if(ret != 0)
            return -1;
        ArrayList<Byte> compiled_time_bytes = new ArrayList<Byte>();
        for(int i = 0 ; i < data.size() ; i ++) {
            if(data.get(i) == 0x00)
                break;
            compiled_time_bytes.add(data.get(i));
        }
        try {
            String binName = new String(Message.toPrimitives(compiled_name_bytes), "UTF-8");
            String compiledTime = new String(Message.toPrimitives(compiled_time_bytes), "UTF-8");
            String tmp = new String();
            // The two strings are joined by one space and parsed by Date.parse, which assumes the
            // local time zone when the text names none and throws IllegalArgumentException on text
            // it can't read, giving -1 through the catch.
            tmp = String.format("%s %s", binName, compiledTime);
            long datetime_ms = Date.parse(tmp);
            return datetime_ms;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Skips Message framing: writes one raw 64-byte packet whose first three bytes are set, then
     * reads one packet back into the same buffer, with 100 ms allowed each way. Returns null if
     * either transfer reports an error.
     */
    public String getVersion() {
        byte[] buffer = new byte[64];
        buffer[0] = 0x4B;
        buffer[1] = (byte) 0x80;
        buffer[2] = 0x0C;
        if(mUsbDevConn.bulkTransfer(endpoint, buffer, buffer.length, 100) < 0)
            return null;
        int ret = mUsbDevConn.bulkTransfer(inEndPoint, buffer, buffer.length, 100);
        if(ret < 0)
            return null;
        ArrayList<Byte> version = new ArrayList<Byte>();
        // The text starts at byte 4 and stops at the first zero or at the number of bytes read, so
        // a reply of 4 bytes or fewer yields an empty string, not null.
        for(int i = 4 ; i < ret ; i ++) {
            if(buffer[i] == 0x00)
                break;
            version.add(buffer[i]);
        }
        try {
            return new String(Message.toPrimitives(version), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For every segment from index 1 on, sums its bytes as unsigned values in int arithmetic,
     * which wraps on overflow. Segment 0 must be at least 48 + 16 * (num_of_bin_files - 1) bytes
     * long, or the table writes below throw ArrayIndexOutOfBoundsException.
     */
    private int[] calcu_resource_checksum(Spv_app iApp) {
        int[] checksum = new int[iApp.num_of_bin_files];
        for(int i = 1 ; i < iApp.num_of_bin_files ; i ++) {
            checksum[i] = 0;
            if(iApp.bin_files[i].data != null)
                for(int j = 0 ; j < iApp.bin_files[i].data.length ; j ++)
                    checksum[i] += (iApp.bin_files[i].data[j] & 0x000000FF);
        }
        int hed_len = iApp.bin_files[0].size;
        // Works on a copy of segment 0, so iApp's own data isn't changed here.
        byte[] hed = new byte[hed_len];
        for(int i = 0 ; i < hed_len ; i ++)
            hed[i] = iApp.bin_files[0].data[i];
        //对校验表进行赋值
        for(int i = 0 ; i < iApp.num_of_bin_files ; i ++) {
            byte[] checksum_byte = Message.intToBytes(checksum[i]);
            for(int j = 0 ; j < 4 ; j ++) {
                //每个校验值占4个字节
                hed[i * 16 + 44 + j] = checksum_byte[j];
            }
        }
        //对头文件的段数据进行校验
        checksum[0] = 0;
        for(int i = 0 ; i < hed_len ; i ++)
            checksum[0] += (hed[i] & 0x000000FF);
        //返回校验值
        return checksum;
    }

    /**
     * Same raw 64-byte exchange as getVersion but with a 2000 ms read; bytes 4 to 7 of the reply
     * are returned, or null if the write fails or the read returns fewer than 4 bytes.
     */
    public byte[] getChipId() {
        byte[] data = new byte[64];
        //Read Chip ID
        data[0] = 0x4B; data[1] = (byte) 0x80; data[2] = 0x0E;
        data[3] = 0x00;
        int ret = mUsbDevConn.bulkTransfer(endpoint, data, 64, 100);
        if (ret < 0)
            return null;
        ret = mUsbDevConn.bulkTransfer(inEndPoint, data, 64, 2000);
        if (ret < 4)
            return null;
        byte[] chipID = new byte[4];
        for (int i = 0; i < 4; i++)
            chipID[i] = data[i + 4];
        return chipID;
    }

    /**
     * Sends a control packet carrying the device's vendor and product IDs, sends it again with
     * byte 1 set to 0x80, checks that the reply echoes those IDs at bytes 8 to 11, then sends a
     * final packet with 0xFF at byte 2. Needs odt_init first, since mUsbDevice and both endpoints
     * are read directly.
     */
    public int toUpdateState() {
        byte[] chipID = getChipId();
        if (chipID == null)
            return -1;
        int _chipID = Message.bytesToInt(chipID, 0);
        //发送升级控制字
        byte[] data = new byte[64];
        data[0] = 0x4B;
        data[1] = 0x01;
        data[2] = 0x0D;
        data[3] = 0x40;
        data[4] = 0x00;
        data[5] = (byte) 0xF0;
        // Byte 6 depends on the chip ID: 0x03 for the five listed IDs, 0x0F for the one other, and
        // any other ID returns -1 before the control packet is sent.
        if (_chipID == 0x49004080 || _chipID == 0x49014080
                || _chipID == 0x49014480 || _chipID == 0x49114480
                || _chipID == 0x49214480) {
            data[6] = 0x03;
        } else if (_chipID == 0x49014180) {
            data[6] = 0x0F;
        } else {
            return -1;
        }
        data[7] = 0x00;
        // Vendor and product IDs go in lowest byte first, the same order the reply is checked in
        // below.
        data[8] = (byte) (mUsbDevice.getVendorId() & 0x000000FF);
        data[9] = (byte) ((mUsbDevice.getVendorId() >> 8) & 0x000000FF);
        data[10] = (byte) (mUsbDevice.getProductId() & 0x000000FF);
        data[11] = (byte) ((mUsbDevice.getProductId() >> 8) & 0x000000FF);
        int ret = mUsbDevConn.bulkTransfer(endpoint, data, 64, 100);
        if (ret < 0)
            return -1;
        // Only byte 1 changes; the rest of the packet, IDs included, goes out again as it was.
        data[1] = (byte) 0x80;
        // With this wait and the one after the check, a successful call blocks for at least 1.3
        // seconds.
        SystemClock.sleep(300);
        //读回VID/PID并校验
        ret = mUsbDevConn.bulkTransfer(endpoint, data, 64, 200);
        if (ret < 0)
            return -1;
        byte[] recv_buffer = new byte[64];
        ret = mUsbDevConn.bulkTransfer(inEndPoint, recv_buffer, 64, 1000);
        if (ret < 0)
            return -1;
        if (recv_buffer[8] != (byte) (mUsbDevice.getVendorId() & 0x000000FF))
            return -1;
        if (recv_buffer[9] != (byte) ((mUsbDevice.getVendorId() >> 8) & 0x000000FF))
            return -1;
        if (recv_buffer[10] != (byte) (mUsbDevice.getProductId() & 0x000000FF))
            return -1;
        if (recv_buffer[11] != (byte) ((mUsbDevice.getProductId() >> 8) & 0x000000FF))
            return -1;
        SystemClock.sleep(1000);
        //清空缓冲区后发送结束指令
        for (int i = 0; i < 64; i++)
            data[i] = 0;
        data[0] = 0x4B;
        data[1] = 0x01;
        data[2] = (byte) 0xFF;
        ret = mUsbDevConn.bulkTransfer(endpoint, data, 64, 100);
        if (ret < 0)
            return -1;
        return 0;
    }

    enum libusb_error {
        LIBUSB_SUCCESS, LIBUSB_ERROR_IO, LIBUSB_ERROR_INVALID_PARAM, LIBUSB_ERROR_ACCESS,
        LIBUSB_ERROR_NO_DEVICE, LIBUSB_ERROR_NOT_FOUND, LIBUSB_ERROR_BUSY, LIBUSB_ERROR_TIMEOUT,
        LIBUSB_ERROR_OVERFLOW, LIBUSB_ERROR_PIPE, LIBUSB_ERROR_INTERRUPTED, LIBUSB_ERROR_NO_MEM,
        LIBUSB_ERROR_NOT_SUPPORTED, LIBUSB_ERROR_OTHER;
    }

    /**
     * Returns 0 once the first non-empty segment is written and the reboot command is
     * acknowledged, -1 otherwise. Blocks on USB transfers and, with no stream given, on HTTP;
     * Android rejects network access on the main thread, so this has to run on a worker thread.
     */
    public int update(USBOtaActivity usbOtaAct, InputStream spvAppFileInStream) {
        //如果输入文件流为空，则表示要从网络下载升级数据，否则就是从本地文件进行升级的
        InputStream file_in_stream = spvAppFileInStream;
        if (spvAppFileInStream == null) {
            ArrayList<Byte> spv_info = new ArrayList<Byte>();
            if (odt_cmd_handshake(spv_info) != 0)
                return -1;
            // The chip ID is read at offset 40 of the handshake payload; the same IDs as in
            // toUpdateState decide where the 4-byte info table lives, and any other ID returns -1.
            int chip_id = Message.bytesToInt(Message.toPrimitives(spv_info), 40);
            spv_info.clear();
            int bl_info_addr;
            if (chip_id == 0x49004080 || chip_id == 0x49014080
                    || chip_id == 0x49014480 || chip_id == 0x49114480
                    || chip_id == 0x49214480)//表头所在位置
                bl_info_addr = 0x0003F000;
            else if (chip_id == 0x49014180)
                bl_info_addr = 0x000FF000;
            else
                return -1;
            //读取表头
            int ret = odt_read_flash(bl_info_addr, 4, 256, spv_info);
            if (ret != 0)
                return -1;
            //从表头中取得原来的VendorID和ProductID
            short VendorID = (short) ((((short) spv_info.get(1)) << 8) + (spv_info.get(0) & 0x00FF));
            short ProductID = (short) ((((short) spv_info.get(3)) << 8) + (spv_info.get(2) & 0x00FF));

            Document document = null;
            if (mUsbDevice != null) {
                URL url;
                try {
                    // %4x pads to four characters with spaces, which replace turns into zeros:
                    // 0x416 prints as " 416" and becomes "0416". A negative short prints as its
                    // unsigned 16-bit hex, so it stays four digits.
                    String link = String.format("http://update.vendor.example/vid%4xpid%4x/attrib.xml",
                            VendorID, ProductID).replace(' ', '0');
                    url = new URL(link);
                    URLConnection servPortalUrlConnection = url.openConnection();
                    try (InputStream servPortalInStream = servPortalUrlConnection.getInputStream()) {
                        SAXReader reader = new SAXReader();
                        //不解析外部实体
                        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                        document = reader.read(servPortalInStream);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    document = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    document = null;
                } catch (DocumentException e) {
                    e.printStackTrace();
                    document = null;
                }
            }

            String str_url = null;
            if (document != null) {
                Element element = document.getRootElement();
                List<Element> version_url_elements = element.elements();
                if (version_url_elements.size() > 0) {
                    // Takes the url attribute of the first direct child of the root that has one;
                    // deeper elements and the root's own attributes aren't looked at.
                    for (Element ver_url_elem : version_url_elements) {
                        str_url = ver_url_elem.attributeValue("url");
                        if (str_url != null)
                            break;
                    }
                }
            }

            // If str_url is null, file_in_stream stays null and the check below returns -1; a
            // stream opened here is closed after decoding.
            if (str_url != null) {
                URL url = null;
                try {
                    url = new URL(str_url);
                    URLConnection conn = url.openConnection();
                    file_in_stream = conn.getInputStream();
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                    return -1;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    return -1;
                }
            }

            if (file_in_stream == null)
                return -1;
        }

        Spv_app iApp = new Spv_app();
        int err = iApp.try_decode(file_in_stream);
        //关闭从网络打开的文件流，调用方传入的由调用方关闭
        if (spvAppFileInStream == null) {
            try {
                file_in_stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (err != 0)
            return -1;

        //将标志位的最低字节设为0x41
        int new_user_flag = iApp.user_flag & ~0xFF | 0x41;
        //复制文件数据
        byte[] new_data = new byte[iApp.app_datas.length];
        for (int i = 0; i < iApp.app_datas.length; i++)
            new_data[i] = iApp.app_datas[i];
        //更新标志位
        for (int i = 0; i < 4; i++)
            new_data[i + 12] = Message.intToBytes(new_user_flag)[i];
        Spv_app iApp1 = new Spv_app();
        // Decoding the edited copy gives calcu_resource_checksum segments built from the bytes
        // that will actually be written.
        if (iApp1.try_decode(new_data) != 0)
            return -1;
        int[] new_checksum = calcu_resource_checksum(iApp1);
        //将校验值写入文件头的校验表，每个校验值占4个字节
        for (int i = 0; i < new_checksum.length; i++)
            for (int j = 0; j < 4; j++)
                new_data[i * 16 + 44 + j] = Message.intToBytes(new_checksum[i])[j];
        //重新解析：
        if (iApp1.try_decode(new_data) != 0)
            return -1;
        //写入第一个非空数据段

        for (int i = 0; i < iApp1.num_of_bin_files; i++) {
            // Segments of size 0 or less are skipped; the length sent to the device is
            // data.length.
            if (iApp1.bin_files[i].size <= 0)
                continue;//跳过空数据段
            int ret = odt_cmd_set_flash_write_area(iApp1.bin_files[i].addr,
                    iApp1.bin_files[i].data.length, 256);
            if (ret != 0)
                return -1;
            int bin_data_length = iApp1.bin_files[i].data.length, start_position = 0;
            // Chunks are 256 bytes with a shorter last one: 1000 bytes go as 256, 256, 256 and
            // 232, and the progress messages with what 7 carry 25, 51, 76 and 100 from integer
            // division.
            while (start_position < bin_data_length) {
                int data_length = bin_data_length - start_position;
                byte data[];
                if (data_length >= 256)
                    data = Arrays.copyOfRange(iApp1.bin_files[i].data, start_position, start_position + 256);
                else
                    data = Arrays.copyOfRange(iApp1.bin_files[i].data, start_position,
                            start_position + data_length);
                int ret1 = odt_cmd_write_flash_data(data);
                if (ret1 != 0)
                    return -1;
                start_position += data.length;
                usbOtaAct.progressHandler.obtainMessage(7,
                        start_position * 100 / iApp1.bin_files[i].data.length).sendToTarget();
            }
            break;//只升级第一段，后面的段数据不升级
        }
        //结束升级重启
        if (odt_cmd_end_and_reboot() != 0)
            return -1;
        return 0;
    }
}

package com.pelmeVo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class Spv_app
{
    //1. 固件头
    public int tag_magic;
    public int encrypt_addr;
    public int user_flag;
    public int encrypt_size;

    //2. 固件区域
    //2.1 固件基本信息区域
    public int build_date_addr;
    public int build_time_addr;
    public int num_of_bin_files;
    private final int const_tag_magic = 0x40565053;

    //2.2 固件各文件排列情况区域
    public Bin_file[] bin_files;

    public String build_date;
    public String build_time;

    public int app_size;
    public byte[] app_datas;

    public int try_decode(String file_name){
        byte[] file_datas;
        try(InputStream binReader = new FileInputStream(file_name)){
            File file = new File(file_name); //获取文件

            file_datas = new byte[(int) file.length()];
            binReader.read(file_datas);
        }catch (Exception e){
            return -1;
        }
        return try_decode(file_datas);
    }

    public int try_decode(InputStream binReader){
        ArrayList<Byte> arrayBuf = new ArrayList<Byte>();
        try {
            byte[] buffer = new byte[512];
            int len = 0;
            while ((len = binReader.read(buffer)) != -1) {
                for(int i = 0; i < len; i++)
                    arrayBuf.add(buffer[i]);
            }
        }catch (Exception e){
            return -1;
        }
        return try_decode(Message.toPrimitives(arrayBuf));
    }

    public int try_decode(byte[] file_datas){
        if(file_datas.length < 0x1000)
            return -1;

        //1. 固件头
        app_datas = file_datas;
        app_size = file_datas.length;

        int addr = 4;
        this.tag_magic = Message.bytesToInt(file_datas, addr);
        if(this.tag_magic != const_tag_magic)
            return -1;

        int offset_addr = 8;
        this.encrypt_addr = Message.bytesToInt(app_datas, offset_addr);
        this.user_flag = Message.bytesToInt(app_datas, offset_addr + 4);
        if((this.user_flag &0xffffff00) != 0x4F414D00)
            return -1;

        this.encrypt_size = Message.bytesToInt(app_datas, offset_addr + 8);

        //2. 固件区域
        //2.1 固件基本信息区域
        this.build_date_addr = Message.bytesToInt(app_datas, offset_addr + 12);
        this.build_time_addr = Message.bytesToInt(app_datas, offset_addr + 16);

        this.num_of_bin_files = Message.bytesToInt(app_datas, offset_addr + 20);
        // 文件列表从偏移32开始，每项16字节：名称(4)、地址、大小、校验和
        int offset_fileslist_region = 4 * 8;
        if(this.num_of_bin_files < 0 || this.num_of_bin_files > (app_size - offset_fileslist_region) / 16)
            return -1;
        this.bin_files = new Bin_file[this.num_of_bin_files];
        try {
            for (int i = 0; i < this.num_of_bin_files; i++) {
                Bin_file bin_file = new Bin_file();
                bin_file.name = new String(Arrays.copyOfRange(app_datas, offset_fileslist_region + i * 16, offset_fileslist_region + i * 16 + 4)).replaceAll("\u0000", "");

                bin_file.addr = Message.bytesToInt(app_datas, offset_fileslist_region + i * 16 + 4);
                bin_file.size = Message.bytesToInt(app_datas, offset_fileslist_region + i * 16 + 8);
                bin_file.check_sum = Message.bytesToInt(app_datas, offset_fileslist_region + i * 16 + 12);
                if(bin_file.size > 0) {
                    // 地址低24位为文件内偏移
                    int file_offset = bin_file.addr & 0x00ffffff;
                    if((long) file_offset + bin_file.size > app_size)
                        return -1;
                    bin_file.data = Arrays.copyOfRange(app_datas, file_offset, file_offset + bin_file.size);
                }
                this.bin_files[i] = bin_file;
            }

        }catch (Exception e){
            return -1;
        }

        ArrayList<Byte> arrayBuf = new ArrayList<Byte>();
        int build_date_inaddr = this.build_date_addr & 0x00ffffff;
        if(build_date_inaddr >= app_size)
            return -1;
        byte addr_first;
        addr_first = app_datas[build_date_inaddr];
        while(addr_first != 0) {
            arrayBuf.add(addr_first);
            if(++build_date_inaddr >= app_size)
                return -1;
            addr_first = app_datas[build_date_inaddr];
        }
        this.build_date = new String(Message.toPrimitives(arrayBuf));
        arrayBuf.clear();

        int build_time_inaddr = this.build_time_addr & 0x00ffffff;
        if(build_time_inaddr >= app_size)
            return -1;
        addr_first = app_datas[build_time_inaddr];
        while(addr_first != 0) {
            arrayBuf.add(addr_first);
            if(++build_time_inaddr >= app_size)
                return -1;
            addr_first = app_datas[build_time_inaddr];
        }
        this.build_time = new String(Message.toPrimitives(arrayBuf));

        return 0;
    }
}

/*
 * Plain data holder for one firmware entry; every field is public and mutable.
 */
package com.pelmeVo;

public class Bin_file
{
    //固件文件列表中的一项：名称、烧录地址、大小、校验和及文件数据
    public String name;
    public int addr;
    public int size;
    public int check_sum;
    public byte[] data;
}

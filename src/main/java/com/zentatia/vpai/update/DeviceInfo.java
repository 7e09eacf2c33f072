/*
 * Plain data holder for one device's storage, power, identity and firmware fields, with no
 * behavior: callers fill and read the public fields directly. The constant is a firmware version
 * number that callers can compare with version. Only newdeviceid, isupdate and newversion have
 * initializers.
 */
package com.zentatia.vpai.update;

public class DeviceInfo {
    //支持扫描间隔命令的固件版本
    public static final int SUPPORT_SCAN_INTERVAL_CMD_VERSION   = 1275;

    public long sdsize;                //SD卡的总容量
    public long sdused;                //已经使用的容量
    public int devicestatus;        //设备状态
    public int stationenabled;        //是否启用自动入站
    public int externalpower;        //是否是外接电源
    public int remainbattery;        //电池的电量
    public String devcheck;            //设备的校验id
    public String deviceid;            //设备id
    public String newdeviceid = null;            //新设备id
    public String manufactory;        //厂商
    public String product;            //产品
    public String module;            //设备型号
    public int version;                //设备版本
    public int isupdate = 0;
    public int newversion = 0;
    public String changelog;
    public String mac;
}

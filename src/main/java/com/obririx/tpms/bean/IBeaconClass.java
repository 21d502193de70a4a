/*
 * Recognises an iBeacon advertisement in raw BLE scan-record bytes and turns it into an iBeacon
 * value with UUID, major, minor and tx power. fromScanData searches a small window for the marker
 * bytes and reads fixed offsets counted from the marker. It uses bytesToHexString to build the
 * UUID text. calculateAccuracy estimates a distance in metres from tx power and RSSI.
 */
package com.obririx.tpms.bean;

import java.io.Serializable;

public class IBeaconClass {

    public static class iBeacon implements Serializable {
        public int major;// major
        public int minor;// minor
        public String uuid;// uuid
        public int txPower;// 信号强度（是Beacon部署时距离设备1米时侦测到的RSSI标定值）
        public int rssi;// 距离设备的信号强度
        public double distance;// 计算距离
        public String beaconName;// 蓝牙名称
        public String bluetoothAddress;// 蓝牙地址
    }

    /**
     * 将蓝牙扫描到的数据封装成IBeacon对象
     * @param scanData
     * @return
     */
    public static iBeacon fromScanData(byte[] scanData) {
        int startByte = 2;// 从第3个字节开始才能判断第5、6个字节是否为0x02,0x15，所以这里从2开始
        boolean patternFound = false;
        // 这里根据iBeacon的数据格式，判断是否是iBeacon
        if (scanData == null) {
            return null;
        }
        // The marker is only sought at startByte 2 through 5. The loop also stops once startByte +
        // 3 would pass the end of the array, so short records finish without a match and return
        // null.
        while (startByte <= 5 && startByte + 3 < scanData.length) {
            if ((scanData[startByte + 2] & 0xff) == 0x02
                    && (scanData[startByte + 3] & 0xff) == 0x15
                    ) {
                // 如果有的厂商自定义的不是0x02,0x15则需要修改上面的代码
                patternFound = true;
                break;
            } else if ((scanData[startByte] & 0xff) == 0x2d
                    && (scanData[startByte + 1] & 0xff) == 0x24
                    && (scanData[startByte + 2] & 0xff) == 0xbf
                    && (scanData[startByte + 3] & 0xff) == 0x16) {
                // Two other fixed four-byte patterns at the same position end parsing early. They
                // return a placeholder beacon with zero major and minor, an all-zero UUID and tx
                // power -55.
                iBeacon iBeacon = new iBeacon();
                iBeacon.major = 0;
                iBeacon.minor = 0;
                iBeacon.uuid = "00000000-0000-0000-0000-000000000000";
                iBeacon.txPower = -55;
                return iBeacon;
            } else if ((scanData[startByte] & 0xff) == 0xad
                    && (scanData[startByte + 1] & 0xff) == 0x77
                    && (scanData[startByte + 2] & 0xff) == 0x00
                    && (scanData[startByte + 3] & 0xff) == 0xc6) {
                iBeacon iBeacon = new iBeacon();
                iBeacon.major = 0;
                iBeacon.minor = 0;
                iBeacon.uuid = "00000000-0000-0000-0000-000000000000";
                iBeacon.txPower = -55;
                return iBeacon;
            }
            startByte++;
        }



        if (!patternFound) {
            // 如果不是iBeacon则返回空
            return null;
        }

        // The fields after a marker at startByte reach startByte + 24, so 25 bytes from startByte
        // are needed. For startByte 5 the record must be at least 30 bytes long.
        if (scanData.length < startByte + 25) {
            return null;
        }

        iBeacon iBeacon = new iBeacon();

        // Major and minor are big-endian unsigned 16-bit values. Bytes 0x01 and 0x2C give 0x01 *
        // 0x100 + 0x2C = 300.
        iBeacon.major = (scanData[startByte + 20] & 0xff) * 0x100 + (scanData[startByte + 21] & 0xff);
        iBeacon.minor = (scanData[startByte + 22] & 0xff) * 0x100 + (scanData[startByte + 23] & 0xff);
        // Tx power is read as a signed byte, so 0xC5 becomes -59.
        iBeacon.txPower = scanData[startByte + 24];
        iBeacon.distance = calculateAccuracy(iBeacon.txPower, iBeacon.rssi);

        byte[] proximityUuidBytes = new byte[16];
        // The 16 UUID bytes follow the two marker bytes, at startByte + 4 through startByte + 19.
        System.arraycopy(scanData, startByte + 4, proximityUuidBytes, 0, 16);
        String hexString = bytesToHexString(proximityUuidBytes);
        // The 32 hex characters are split 8-4-4-4-12 with dashes into the usual UUID text form.
        StringBuilder sb = new StringBuilder();
        sb.append(hexString.substring(0, 8));
        sb.append("-");
        sb.append(hexString.substring(8, 12));
        sb.append("-");
        sb.append(hexString.substring(12, 16));
        sb.append("-");
        sb.append(hexString.substring(16, 20));
        sb.append("-");
        sb.append(hexString.substring(20, 32));
        iBeacon.uuid = sb.toString();
        return iBeacon;
    }

    /**
     * 字节生成16进制字符串
     * @param src
     * @return
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns the byte into 0..255 before formatting. Single digits get a
            // leading zero, so 0x0A becomes "0a" and every byte adds exactly two characters.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * 根据rssi和txpower计算距离
     * @param txPower RSSI值从1米远的地方来衡量
     * @param rssi RSSI的值
     * @return 估计距离（m）
     */
    public static double calculateAccuracy(int txPower, double rssi) {
        if (rssi == 0) {
            return -1.0; // if we cannot determine distance, return -1.
        }
        // Both values are normally negative dBm, so the ratio is positive. With rssi -55 and
        // txPower -55 the ratio is 1.0, and the second branch gives 0.89976 + 0.111 = 1.01076 m.
        // With rssi -66 the ratio is 1.2, which gives about 3.78 m. A stronger signal gives a
        // ratio below 1, and ratio^10 is then under 1 m.
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        } else {
            // 经验公式
            return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
        }
    }

}

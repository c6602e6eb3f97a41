/*
 * Checks that a request timestamp lies within five minutes of the device clock, and builds a
 * signature hex string from the session value, the timestamp and an API token. Both methods are
 * static and share no state. To check a signature, the same three inputs are run through hash
 * again and the results compared.
 */
package com.obdenia.core.http;

import com.obdenia.core.Debuger;
import com.obdenia.core.utils.MD5;

/**
 * 功能: 用于api签名校验和hash运算时用的<br>
 * 使用ss和timeStamp生成hash
 *
 */
public class ApiSignChecker {
    /**
     * 检测请求时间是否在正常的范围内
     * @param timeStamp 请求带过来的时间
     * @return 如果误差不在5分钟内，就无效
     */
    public static boolean timeCheck(long timeStamp) {
        long now = System.currentTimeMillis();
        // The window is 300 000 ms, so timeStamp must be in milliseconds. A difference of exactly
        // five minutes still passes.
        long diff = 300 * 1000;
        if (Math.abs(now - timeStamp) > diff) {
            return false;
        }
        return true;
    }

    /**
     * 生成hash值，校验时也用这个运算
     * @param ss ss
     * @param timeStamp 时间戳
     * @param apitoken api token
     * @return hash尾巴
     */
    public static String hash(String ss, long timeStamp, String apitoken) {
        String ret = "";
        int mod = 7;
        // A non-negative stamp gives a move of 0 to 6, e.g. 1000 % 7 = 6. A negative stamp gives a
        // negative move, which makes an arraycopy below throw; the catch then returns an empty
        // string.
        int move = (int)(timeStamp % mod);
        try {
            byte[] hash0 = MD5.hash(ss + timeStamp, "UTF-8");
            byte[] hash1 = MD5.hash(apitoken, "UTF-8");
            // With 16-byte digests and move 6, hash2 is 22 bytes: hash1's last 6 bytes, then
            // hash0[6..15] XOR hash1[0..9], then hash0's first 6 bytes. That gives 44 hex
            // characters.
            byte[] hash2 = new byte[hash1.length + move];

            System.arraycopy(hash0, 0, hash2, hash2.length - move, move);
            int i = move;
            int j = 0;
            while (i < hash0.length) {
                hash2[i] = (byte)(hash0[i] ^ hash1[j]);
                ++i;
                ++j;
            }
            System.arraycopy(hash1, hash1.length - move, hash2, 0, move);
            ret = MD5.toHex(hash2);

            // Debug mode prints the three inputs, then the three byte arrays as signed decimal
            // values.
            if (Debuger.getDebugMode()) {
                System.out.println(ss);
                System.out.println(timeStamp);
                System.out.println(apitoken);
                for (byte item : hash0) {
                    System.out.print(item);
                    System.out.print(",");
                }
                System.out.println();
                for (byte item : hash1) {
                    System.out.print(item);
                    System.out.print(",");
                }
                System.out.println();
                for (byte item : hash2) {
                    System.out.print(item);
                    System.out.print(",");
                }
                System.out.println();
            }
        } catch (Exception e) {
            Debuger.printfError(e.getMessage());
        }
        return ret;
    }
}

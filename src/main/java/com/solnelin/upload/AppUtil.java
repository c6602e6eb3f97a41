/*
 * Shared static OSS bucket name and endpoint; both stay null until some code assigns them.
 */
package com.solnelin.upload;

public class AppUtil {

    //Oss Bucket名称
    public static String bucketName;

    //OssEndpoint
    public static String endPoint;

}

package com.alipay.iot.sdk.newofflinepay;

/**
 * Arguments of init: the Alipay account (pid) and the path of the service's data files.
 */
public class InitInfo
{
    public String pid;
    public String dataPath;
}

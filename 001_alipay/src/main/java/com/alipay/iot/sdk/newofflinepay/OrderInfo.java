package com.alipay.iot.sdk.newofflinepay;

/**
 * The order an order code is generated or a receipt code verified for. Every field is required.
 */
public class OrderInfo
{
    public String orderNumber;
    public String brief;
    public String amount;
    public String buyerId;
}

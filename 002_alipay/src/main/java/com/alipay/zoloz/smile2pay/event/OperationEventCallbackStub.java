package com.alipay.zoloz.smile2pay.event;

/**
 * Same as SmileEventCallbackStub; its own instance is handed to the host through
 * registerOperation, for the user operation events.
 */
public class OperationEventCallbackStub extends SmileEventCallbackStub {
}

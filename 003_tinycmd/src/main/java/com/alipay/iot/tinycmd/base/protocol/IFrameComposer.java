package com.alipay.iot.tinycmd.base.protocol;

/**
 * To compose a complete frame from incoming byte.
 */
public interface IFrameComposer {

    /**
     * To compose a complete frame.
     * @param data The incoming byte.
     * @return If a complete frame received, it returns the bytes of that frame, otherwise null.
     */
    byte[] composeFrame(byte data);

}

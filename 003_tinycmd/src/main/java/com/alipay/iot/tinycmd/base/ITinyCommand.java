package com.alipay.iot.tinycmd.base;

/**
 * The interface of a tiny command. This interface is only defined.
 */
public interface ITinyCommand {

    /**
     * Send a command with a type and data.
     *
     * @param type Type of the command.
     * @param data Data of the command.
     */
    int sendCommand(int type, String data);

}

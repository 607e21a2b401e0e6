/*
 * Console demo that opens a TinyCmdManager on a serial device at 9600 baud with a listener that
 * prints each received command and body, then reads menu choices from standard input and sends the
 * matching command. Choices 1 to 5 each send one command, 0 or end of input leaves the loop, and
 * any other input just shows the menu again. On leaving, the manager and reader are closed and the
 * JVM exits.
 */
package com.alipay.iot.tinycmd.demo;

import com.alipay.iot.tinycmd.base.TinyCmdManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Main {
    public static void main(String args[]) {
        TinyCmdManager tinyCmdManager = TinyCmdManager.getDefault("/dev/ttyUSB0", TinyCmdManager.BAUDRATE_9600);

        try {
            // A failed open is only printed; the menu loop still runs and commands are still
            // passed to the manager.
            tinyCmdManager.open(new TinyCmdManager.Listener() {
                @Override
                public void onTinyCommand(int command, String body) {
                    System.out.println("TinyCommand Listened:" + command + "/" + body);
                }
            });
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(System.in));

            for (;;) {
                printUsage();
                // A read error comes back as an empty string, which matches no option, so the menu
                // is printed again.
                String option = readLine(br);

                // end of input
                if (option == null) {
                    return;
                }

                if ("1".equals(option)) {
                    // The body is the amount as plain text.
                    tinyCmdManager.sendCommand(TinyCmdManager.COMMAND_PAY, "0.02");
                } else if ("2".equals(option)) {
                    tinyCmdManager.sendCommand(TinyCmdManager.COMMAND_FACE_SCAN, "");
                } else if ("3".equals(option)) {
                    tinyCmdManager.sendCommand(TinyCmdManager.COMMAND_SETTINGS, "");
                } else if ("4".equals(option)) {
                    tinyCmdManager.sendCommand(TinyCmdManager.COMMAND_CANCEL, "");
                } else if ("5".equals(option)) {
                    // Builds a JSON object by string concatenation: a target field and a nested
                    // content object with order number, amount, sender and method.
                    String body = "{"
                            + "\"target\": " + "\"QT\","
                            + "\"content\": "
                                + "{"
                                    + "\"bizNo\": \"123423\","
                                    + "\"totalAmount\": \"0.01\","
                                    + "\"from\": " + "\"com.alipay.iot.tinycmd\","
                                    + "\"method\": \"start\""
                                + "}"
                            + "}";
                    tinyCmdManager.sendCommand(TinyCmdManager.COMMAND_TINY_APP, body);
                } else if ("0".equals(option)) {
                    return;
                }
            }
        } finally {
            // Runs on both exit choices and also when an unchecked exception leaves the loop.
            tinyCmdManager.close();

            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex) {
                    // NOP
                }
            }
            // The serial reading thread is not a daemon: end the program here.
            System.exit(0);
        }
    }

    /**
     * Turns an IOException into an empty string, keeping null only for end of input.
     */
    private static String readLine(BufferedReader reader) {
        try {
            return reader.readLine();
        } catch (IOException ex) {
            return "";
        }
    }

    private static void printUsage() {
        System.out.println("Input command: ");
        System.out.println("0: exit");
        System.out.println("1: pay");
        System.out.println("2: scan face");
        System.out.println("3: settings");
        System.out.println("4: cancel");
        System.out.println("5: tinyapp");
    }
}

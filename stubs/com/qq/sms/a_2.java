// Stands in for the SMS billing helper com.qq.sms.a_2; there is no billing here, so it answers unpaid.
package com.qq.sms;

import java.io.IOException;
import javax.microedition.midlet.MIDlet;

public class a_2 {
    // Set only by a test that wants the purchase paths that follow a paid answer.
    public static boolean paid = false;

    public a_2(MIDlet midlet) {
    }

    // The parts of the SMS body that the helper would read from the phone; it has none to give.
    public static String a() {
        return "";
    }

    public static String b() {
        return "";
    }

    public static String c() {
        return "";
    }

    public static String d() {
        return "";
    }

    public static String e() {
        return "";
    }

    // The SMS body for a price index and a product id: the helper's own format is unknown, so it
    // carries the two numbers.
    public String[] a(int index, int id) {
        return new String[] {index + " " + id};
    }

    // The purchase SMS: nothing is sent from here, and the send fails (unpaid) unless a test set paid.
    public void send(String url, String text) throws IOException {
        if (!paid) {
            throw new IOException("unpaid");
        }
    }
}

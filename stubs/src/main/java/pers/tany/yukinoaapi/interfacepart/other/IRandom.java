// Stand-in for YukinoaAPI (not the real library): only the members ChestShop calls.
package pers.tany.yukinoaapi.interfacepart.other;

import java.util.concurrent.ThreadLocalRandom;

public final class IRandom {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private IRandom() {}
    /** Random string of letters and digits of the given length. */
    public static String createRandomString(int length) {
        StringBuilder b = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) b.append(CHARS.charAt(ThreadLocalRandom.current().nextInt(CHARS.length())));
        return b.toString();
    }
}

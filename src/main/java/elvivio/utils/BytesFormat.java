/*
 * Converts between byte counts and short strings with a K, M or G suffix, each unit 1024 times the
 * one below.
 */
package elvivio.utils;

import java.text.NumberFormat;

/**
 * format bytes in Kb, Mb and Gb
 *
 */
public class BytesFormat {

    static int KB = 1024;
    static int MB = 1024*KB;
    static int GB = 1024*MB;

    /**
     * Drops a leading <, then for example "1.5M" becomes 1.5 * 1048576 = 1572864; without a suffix
     * the whole string is parsed as an integer.
     */
    public static int parse(String number) {

        /* strip a leading < */
        if (number.startsWith("<")) number = number.substring(1);

        String value = number.substring(0, number.length() - 1);

        byte[] bytes = number.getBytes();
        
        if (bytes[bytes.length-1] == 'G') {
            return (int)(Float.parseFloat(value) * (GB));
        } else if (bytes[bytes.length-1] == 'M') {
            return (int)(Float.parseFloat(value) * (MB));
        } else if (bytes[bytes.length-1] == 'K') {
            return (int)(Float.parseFloat(value) * (KB));
        } else {
            return Integer.parseInt(number);
        }
    }

    public static String format(int bytes) {

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);

        // Integer division picks the largest unit holding at least one whole: 1536 gives 1536/MB =
        // 0 but 1536/KB = 1, so 1.5K.
        if (bytes/GB >= 1) {
            return nf.format(bytes/(double)GB) + "G";
        } else if (bytes/MB >= 1) {
            return nf.format(bytes/(double)MB) + "M";
        } else if (bytes/KB >= 1) {
            return nf.format(bytes/(double)KB) + "K";
        } else
            return Integer.toString(bytes);
    }
}

// Host platform stand-in.
package kd.ebg.aqap.common.core.utils;

public class BizNoUtil {

    public static String getId(String note) {
        for (String word : note.split("\\s+")) {
            if (word.contains("_KD_")) {
                return word;
            }
        }
        return null;
    }
}

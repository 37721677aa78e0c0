/*
 * Treats a JSON string as empty when it is null, the text "null" or ""; getJsonString then returns
 * "" instead.
 */
package ir.lorrevik.rahtan;

public class HesanUtil {
    public static boolean jsonStringHasValue(String string) {
        return string != null && !string.matches("null") && !string.matches("");
    }

    public static String getJsonString(String string) {
        return jsonStringHasValue(string) ? string : "";
    }
}

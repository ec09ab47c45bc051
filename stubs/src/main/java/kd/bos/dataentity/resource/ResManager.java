// Stand-in for the host runtime's ResManager: hands back the given text (no language packs here).
package kd.bos.dataentity.resource;

public class ResManager {
    /** The text, formatted with String.format only when params is not empty. */
    public static String loadKDString(String text, String key, String project, Object... params) {
        return params == null || params.length == 0 ? text : String.format(text, params);
    }

    /** The text with {0}, {1}, ... replaced by params. */
    public static String loadResFormat(String text, String key, String project, Object... params) {
        String result = text;
        for (int i = 0; i < params.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(params[i]));
        }
        return result;
    }
}

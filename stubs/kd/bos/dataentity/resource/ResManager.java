/*
 * Stand-in for the host platform's ResManager (the platform is not available here): the text
 * itself, with {0}, {1}... filled from the arguments.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The resourceId and project arguments go unused here, so the text is never localized, unlike
     * the platform, which looks it up by resource id.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        String result = text;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                result = result.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return result;
    }
}

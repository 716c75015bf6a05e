package unnamed;

/**
 * Paths that the root checks look at.
 */
public final class RootConstants {

    /** Files that rooting leaves behind. */
    public static final String[] ROOT_PATHS = {
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/system/etc/init.d/99SuperSUDaemon",
            "/system/xbin/daemonsu",
            "/system/bin/.ext/.su",
            "/data/local/su",
            "/su/bin/su",
            "/cache/su",
            "/dev/com.koushikdutta.superuser.daemon/",
    };

    /** Files of tools that grant or hide root. */
    public static final String[] DANGEROUS_PATHS = {
            "/system/xbin/busybox",
            "/system/bin/busybox",
            "/sbin/magisk",
            "/data/adb/magisk",
            "/system/framework/XposedBridge.jar",
            "/system/lib/libsubstrate.so",
            "/data/local/tmp/frida-server",
    };

    /** System folders that are mounted read-only on a clean device. */
    public static final String[] READ_ONLY_PATHS = {
            "/system",
            "/system/bin",
            "/system/sbin",
            "/system/xbin",
            "/vendor/bin",
            "/sbin",
            "/etc",
    };

    private RootConstants() {
    }

    /** Folders where a su binary may lie, each ending in "/". */
    public static String[] getBinaryPaths() {
        return new String[] {
                "/data/local/",
                "/data/local/bin/",
                "/data/local/xbin/",
                "/sbin/",
                "/su/bin/",
                "/system/bin/",
                "/system/bin/.ext/",
                "/system/bin/failsafe/",
                "/system/sd/xbin/",
                "/system/xbin/",
                "/cache/",
                "/data/",
                "/dev/",
        };
    }
}

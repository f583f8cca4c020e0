/*
 * Detects the host platform once through newInstance and freezes the result in an immutable
 * OperatingSystem. The type comes from os.name prefixes, and the version is os.version unchanged.
 * Bit size and ARM status start from os.arch; on Windows they also use environment variables and,
 * when those give no answer, wmic output. A single caching supplier serves both checks.
 */
package com.miletra.onboard.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.function.Supplier;

public class OperatingSystem {

    private final OperatingSystemType type;
    private final BitSize bitSize;
    private final String version;
    private final boolean isARM;

    public static OperatingSystem newInstance()
    {
        String nameString = System.getProperty("os.name");
        String versionString = System.getProperty("os.version");
        String archString = System.getProperty("os.arch");

        OperatingSystemType type = calcType(nameString, versionString);
        // Shared by calcBitSize and isARM; its cached output means the wmic process starts at most
        // once per newInstance call, and not at all if the environment variables settle both
        // answers.
        OSArchitectureFromWMICSupplier archSupplierOnWindows = new OSArchitectureFromWMICSupplier();

        String version = calcVersion(type, versionString);
        BitSize bitSize = calcBitSize(type, archString, archSupplierOnWindows);
        boolean isARM = isARM(type, archString, archSupplierOnWindows);

        return new OperatingSystem(type, bitSize, version, isARM);
    }

    private static OperatingSystemType calcType(String name, String version)
    {
        // Case-sensitive prefix test: "Windows 10" gives WINDOWS and "Mac OS X" gives MAC, while
        // "SunOS" falls through to UNHANDLED.
        if (name.startsWith("Windows"))
            return OperatingSystemType.WINDOWS;

        if (name.startsWith("Mac"))
            return OperatingSystemType.MAC;

        if (name.startsWith("Linux"))
            return OperatingSystemType.LINUX;

        return OperatingSystemType.UNHANDLED;
    }

    private static String calcVersion(OperatingSystemType type, String version)
    {
        return version;
    }

    private static BitSize calcBitSize(OperatingSystemType type, String arch, Supplier<String> osArchitectureFromWMICSupplier)
    {
        BitSize retVal = null;

        if (type == OperatingSystemType.WINDOWS)
            retVal = calcWindowsBitSize(osArchitectureFromWMICSupplier);

        // Null means the OS is not Windows or Windows detection found no 64-bit evidence; either
        // way os.arch decides.
        if (retVal != null)
            return retVal;

        // Any arch containing 64 counts: "amd64" and "aarch64" give SIZE_64, "x86" gives SIZE_32;
        // UNKNOWN is never returned.
        return arch.contains("64") ? BitSize.SIZE_64 : BitSize.SIZE_32;
    }

    private static BitSize calcWindowsBitSize(Supplier<String> osArchitectureFromWMICSupplier) {
        try {
            String envArch = System.getenv("PROCESSOR_ARCHITECTURE");
            if (envArch != null && envArch.endsWith("64")) {
                return BitSize.SIZE_64;
            }

            // Windows sets this only for a 32-bit process on a 64-bit system, where
            // PROCESSOR_ARCHITECTURE reads x86.
            String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
            if (wow64Arch != null && wow64Arch.endsWith("64")) {
                return BitSize.SIZE_64;
            }
        }
        catch (Throwable e) {}

        try {
            String rawOutput = osArchitectureFromWMICSupplier.get();
            // Only reached when neither variable ends in 64; output lacking 64 yields null rather
            // than SIZE_32, so the caller falls back to os.arch.
            if (rawOutput.contains("64"))
                return BitSize.SIZE_64;
        }
        catch (Throwable e) {}

        return null;
    }

    private static boolean isARM(OperatingSystemType type, String archFromSysProps, Supplier<String> osArchitectureFromWMICSupplier) {
        // The system property is lower-cased before the prefix test, whereas the Windows checks
        // below require uppercase "ARM".
        if (archFromSysProps != null && (archFromSysProps.toLowerCase().startsWith("aarch") || archFromSysProps.toLowerCase().startsWith("arm")))
            return true;

        if (type == OperatingSystemType.WINDOWS) {
            try {
                String envArch = System.getenv("PROCESSOR_ARCHITECTURE");
                if (envArch != null &&  envArch.startsWith("ARM")) {
                    return true;
                }

                String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
                if (wow64Arch != null &&  wow64Arch.startsWith("ARM")) {
                    return true;
                }

                try {
                    // When PROCESSOR_ARCHITECTURE is "AMD64", calcWindowsBitSize returned before
                    // calling the supplier, so wmic first runs here.
                    String rawOutput = osArchitectureFromWMICSupplier.get();
                    if (rawOutput.contains("ARM"))
                        return true;
                }
                catch (Throwable e) {}
            }
            catch (Throwable e) {}
        }

        return false;
    }

    private OperatingSystem(OperatingSystemType type, BitSize bitSize, String version, boolean isARM) {
        this.type = type;
        this.bitSize = bitSize;
        this.version = version;
        this.isARM = isARM;
    }

    public OperatingSystemType getType() {
        return type;
    }

    public BitSize getBitSize() {
        return bitSize;
    }

    public String getVersion() {
        return version;
    }

    public boolean isWindows() {return type == OperatingSystemType.WINDOWS; }

    public boolean isMac() { return type == OperatingSystemType.MAC; }

    public boolean isARM() { return isARM; }

    private static class OSArchitectureFromWMICSupplier implements Supplier<String>
    {
        private String value = null;

        @Override
        public String get() {
            // Lazy, one-time fetch; a failure yields an empty string, which is non-null and so is
            // cached too, meaning a failed wmic call is never retried.
            if (value == null)
                value = getOSArchitectureFromWMIC();

            return value;
        }

        private static String getOSArchitectureFromWMIC() {
            // The supplier caches the WMIC output, so it is shared between bit size and ARM detection
            String result = "";
            try {
                ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/c", "wmic OS get OSArchitecture");
                // Merging stderr means error text from cmd or wmic also lands in the result and is
                // searched for 64 or ARM.
                builder.redirectErrorStream(true);
                Process process = builder.start();
                try (InputStream stream = process.getInputStream()) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buff = new byte[1024];
                    int len;
                    while ((len = stream.read(buff)) != -1) {
                        baos.write(buff, 0, len);
                    }

                    result = baos.toString();
                }
            } catch (Throwable e) {
            }

            return result;
        }
    }
}

/*
 * Reads cumulative byte counters for the interface a NetworkMonitor watches. WLAN monitors always
 * read the kernel's per-interface files under /sys/class/net. Other bearers use the platform's
 * mobile totals from TrafficStats and fall back to the same files when the platform reports them
 * unsupported. Carrier presence is judged only by whether the interface's carrier file can be
 * read.
 */
package unnamed;

import android.net.TrafficStats;

import com.Android.Afaria.temdb.BearerType;
import com.Android.Afaria.tools.DebugLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TrafficCounter {

    private static final File sysNetDir = new File("/sys/class/net");

    public static long getTxBytes(NetworkMonitor monitor) {
        // bearer type 8 (WLAN) always reads the interface counter from sysfs
        if(monitor.getBearerType() == BearerType.EWLAN) {
            return readCounter(monitor, "/statistics/tx_bytes");
        } else {
            // The TrafficStats mobile totals cover all mobile interfaces together, not just the
            // monitor's interface name.
            long stats = TrafficStats.getMobileTxBytes();
            if(stats != TrafficStats.UNSUPPORTED) {
                return stats;
            } else {
                return readCounter(monitor, "/statistics/tx_bytes");
            }
        }
    }

    private static long readCounter(NetworkMonitor monitor, String statisticsPath) {
        // Builds a path such as /sys/class/net/wlan0/statistics/tx_bytes from the interface name
        // and the suffix.
        String fName = String.valueOf(sysNetDir) + "/" + monitor.getInterfaceName() + statisticsPath;
        return readCounterFile(new File(fName));

    }

    // Reads the first line of the file as a number; returns 0 if the file cannot be read.
    private static synchronized long readCounterFile(File file) {
        // Synchronized on the class, so concurrent reads of any counter file take turns. A 0
        // result reaches stopSession as a reading below any positive baseline, so it adds 0 and
        // sets the baseline to 0.
        long count;
        RandomAccessFile reader;
        count = 0L;
        reader = null;
        try {
            reader = new RandomAccessFile(file, "r");
            count = Long.valueOf(reader.readLine()).longValue();
        }
        catch(FileNotFoundException e) {
            DebugLogger.logError("TEM", (new StringBuilder("Exception getting TCP bytes from ")).append(file.getAbsolutePath()).append(" ").append(e.getMessage()).toString());
        }
        catch(IOException e) {
            DebugLogger.logError("TEM", (new StringBuilder("Exception getting TCP bytes from ")).append(file.getAbsolutePath()).append(" ").append(e.getMessage()).toString());
        }
        finally {
            if(reader != null)
                try {
                reader.close();
                }
            catch(IOException e) {
                DebugLogger.logError("TEM", (new StringBuilder("Exception closing ")).append(file.getAbsolutePath()).append(" ").append(e.getMessage()).toString());
            }
        }
        return count;
    }

    public static boolean isCarrierAvailable(String interfaceName) {
        // The doubled slash resolves to the same carrier file. Only readability decides the
        // result; the file's contents are never read.
        String fname = String.valueOf(sysNetDir) + "/" + interfaceName + "//carrier";
        return new File(fname).canRead();
    }

    public static long getRxBytes(NetworkMonitor monitor) {
        // bearer type 8 (WLAN) always reads the interface counter from sysfs
        if(monitor.getBearerType() == BearerType.EWLAN) {
            return readCounter(monitor, "/statistics/rx_bytes");
        } else {
            // Same choice as getTxBytes, for received bytes.
            long stats = TrafficStats.getMobileRxBytes();
            if(stats != TrafficStats.UNSUPPORTED) {
                return stats;
            } else {
                return readCounter(monitor, "/statistics/rx_bytes");
            }
        }
    }

}

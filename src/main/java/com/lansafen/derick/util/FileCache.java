/*
 * A string cache on disk, with one FileCache per directory and process in a static map. DiskCache
 * keeps a file count, a total size and a last-touch time per file, and evicts the least recently
 * touched file whenever adding one would pass maxCount or maxSize. Files are named by the key's
 * hashCode. putString writes the value as given, and getString reads it back, checking and
 * stripping an optional expiry header through ExpiryCodec. Files left from earlier runs are
 * counted by a background thread, so the counters include them only after that thread finishes.
 */
package com.lansafen.derick.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class FileCache {

    private DiskCache diskCache;
    /**
     * The key is the directory's absolute path plus "_" and the process id.
     */
    private static Map<String, FileCache> instances = new HashMap<>();

    public class DiskCache {
        private final AtomicInteger fileCount;
        private final AtomicLong totalSize;
        private final long maxSize;
        private final int maxCount;
        /**
         * Holds the last-touch time of each tracked file in milliseconds, and eviction picks the
         * smallest one.
         */
        private final Map<File, Long> fileTimes = Collections.synchronizedMap(new HashMap<File, Long>());
        protected File directory;

        private DiskCache(File directory, long maxSize, int maxCount) {
            this.directory = directory;
            this.maxSize = maxSize;
            this.maxCount = maxCount;
            totalSize = new AtomicLong();
            fileCount = new AtomicInteger();
            scanExistingFiles();
        }

        /**
         * Sets the time even when the file does not exist. evictOldest later drops such entries,
         * because a missing file passes its exists check.
         */
        private File touch(String key) {
            File file = fileFor(key);
            Long currentTime = System.currentTimeMillis();
            file.setLastModified(currentTime);
            fileTimes.put(file, currentTime);
            return file;
        }

        private void scanExistingFiles() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File[] files = directory.listFiles();
                    if (files == null) {
                        return;
                    }

                    int count = 0;
                    int size = 0;
                    for (File file : files) {
                        size += fileSize(file);
                        count++;
                        fileTimes.put(file, file.lastModified());
                    }
                    totalSize.addAndGet(size);
                    fileCount.addAndGet(count);
                }
            }).start();
        }

        private void addFile(File file) {
            int numFiles = fileCount.get();
            // Evicts until one more file fits under maxCount. Each pass lowers the count and the
            // tracked size.
            while (numFiles + 1 > maxCount) {
                long freedSize = evictOldest();
                totalSize.addAndGet(-freedSize);
                numFiles = fileCount.addAndGet(-1);
            }
            fileCount.addAndGet(1);

            long fileSize = fileSize(file);
            long currentMaxSize = totalSize.get();
            // Then evicts until the new file's length fits under maxSize. The loop only ends once
            // enough bytes are freed.
            while (currentMaxSize + fileSize > maxSize) {
                long freedSize = evictOldest();
                currentMaxSize = totalSize.addAndGet(-freedSize);
            }
            totalSize.addAndGet(fileSize);

            // Marking the new file as just touched makes it the last one chosen for eviction.
            Long currentTime = System.currentTimeMillis();
            file.setLastModified(currentTime);
            fileTimes.put(file, currentTime);
        }

        /**
         * Returns 0 when nothing is tracked. The map entry is dropped if the delete succeeds or the
         * file does not exist, but the size read before the delete is returned either way.
         */
        private long evictOldest() {
            File oldest = null;
            Long oldestTime = null;

            long fileSize = 0;
            if (fileTimes.isEmpty()) {
                return fileSize;
            }
            Set<Map.Entry<File, Long>> files = fileTimes.entrySet();
            // Iterating a synchronized map's entry set needs the map's own lock.
            synchronized (fileTimes) {
                for (Map.Entry<File, Long> entry : files) {
                    if (oldest == null) {
                        oldest = entry.getKey();
                        oldestTime = entry.getValue();
                    } else {
                        Long time = entry.getValue();
                        if (time < oldestTime) {
                            oldestTime = time;
                            oldest = entry.getKey();
                        }
                    }
                }
            }
            fileSize = fileSize(oldest);
            if (oldest.delete() || !oldest.exists()) {
                fileTimes.remove(oldest);
            }
            return fileSize;
        }

        private long fileSize(File file) {
            return file.length();
        }

        private File fileFor(String key) {
            // Keys with the same hashCode share one file.
            return new File(directory, "" + key.hashCode());
        }

        private boolean removeKey(String key) {
            // Returns the result of File.delete, so false when no file exists for the key.
            return touch(key).delete();
        }
    }

    public static FileCache get(Context ctx) {
        return get(ctx, "ACache");
    }

    public static FileCache get(Context ctx, String cacheName) {
        File f = new File(ctx.getCacheDir(), cacheName);
        // Defaults to 50,000,000 bytes and no practical limit on file count.
        return get(f, 50000000, Integer.MAX_VALUE);
    }

    public static FileCache get(File cacheDir, long maxSize, int maxCount) {
        FileCache manager = instances.get(cacheDir.getAbsoluteFile() + pidSuffix());
        if (manager == null) {
            manager = new FileCache(cacheDir, maxSize, maxCount);
            instances.put(cacheDir.getAbsolutePath() + pidSuffix(), manager);
        }
        return manager;
    }

    private static String pidSuffix() {
        return "_" + android.os.Process.myPid();
    }

    private FileCache(File cacheDir, long maxSize, int maxCount) {
        // The constructor throws when the directory is missing and cannot be created, so get never
        // hands out a cache without its directory.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new RuntimeException("can't make dirs in " + cacheDir.getAbsolutePath());
        }
        diskCache = new DiskCache(cacheDir, maxSize, maxCount);
    }

    public String getString(String key) {
        String result = null;
        // Reading counts as use, so this entry moves to the back of the eviction order.
        File file = diskCache.touch(key);
        if (file.exists()) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(file));
                String readString = "";
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined without line breaks, so a value with newlines comes back on
                    // one line.
                    readString += line;
                }

                // A value whose header has run out is deleted and gives null. One with no header
                // is never treated as expired.
                if (!ExpiryCodec.isExpired(readString)) {
                    result = ExpiryCodec.stripHeader(readString);
                } else {
                    remove(key);
                    // This return still runs the finally block, which closes the reader.
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    public void putString(String key, String value) {
        File file = diskCache.fileFor(key);
        // A file being overwritten has its old count and length taken off first, so the addFile
        // below doesn't count it twice.
        if (file.exists()) {
            diskCache.fileCount.addAndGet(-1);
            diskCache.totalSize.addAndGet(-diskCache.fileSize(file));
        }
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(file), 1024);
            bufferedWriter.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.flush();
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // addFile runs in finally, so the file is counted even when the write failed.
            diskCache.addFile(file);
        }
    }

    public boolean remove(String key) {
        return diskCache.removeKey(key);
    }

    /**
     * Reads an optional header at the start of a value: 13 digits of save time in milliseconds,
     * '-', an expiry in seconds as digits, a space, and then the value itself.
     */
    private static class ExpiryCodec {
        private static int indexOfByte(byte[] list, char element) {
            for (int i = 0; i < list.length; ++i) {
                if (list[i] == element) {
                    return i;
                }
            }
            return -1;
        }

        private static boolean isExpired(byte[] key) {
            String[] timeAndExpiry = splitHeader(key);
            if (timeAndExpiry != null && timeAndExpiry.length == 2) {
                String savedTimeStr = timeAndExpiry[0];
                while (savedTimeStr.startsWith("0")) {
                    savedTimeStr = savedTimeStr.substring(1, savedTimeStr.length());
                }
                long savedTime = Long.valueOf(savedTimeStr);
                long expireAfter = Long.valueOf(timeAndExpiry[1]);
                // For save time T and expiry 60, the value is expired once the current time passes
                // T + 60000 ms.
                return System.currentTimeMillis() > (savedTime + expireAfter * 1000);
            }
            return false;
        }

        /**
         * Works like a range copy. A range running past the end of src leaves zeros, and from
         * greater than to throws.
         */
        private static byte[] copyRange(byte[] src, int from, int to) {
            int size = to - from;
            if (size < 0) {
                throw new IllegalArgumentException(from + " > " + to);
            }

            byte[] result = new byte[size];

            int end = Math.min(src.length - from, size);
            System.arraycopy(src, from, result, 0, end);

            return result;
        }

        private static boolean hasTimeHeader(byte[] src) {
            int timestampLen = 13;
            // Needs more than 15 bytes, with '-' at index 13, so the header can hold the
            // timestamp, the dash and at least one more byte.
            if (src == null || src.length <= timestampLen + 2 || src[timestampLen] != '-') {
                return false;
            }
            // 检查一下空格是否出现过，没有出现的话indexOfByte == -1
            int space = indexOfByte(src, ' ');
            // The first space must come after index 14, so at least one expiry digit sits between
            // the dash and the space.
            if (space <= timestampLen + 1) {
                return false;
            }
            // Every byte before the space except the dash must be an ASCII digit.
            for (int i = 0; i < space; i++) {
                if (i != timestampLen && (src[i] < '0' || src[i] > '9')) {
                    return false;
                }
            }
            return true;
        }

        private static boolean isExpired(String key) {
            byte[] key2 = key.getBytes();
            return isExpired(key2);
        }

        private static String[] splitHeader(byte[] src) {
            if (!hasTimeHeader(src)) {
                return null;
            }

            int timestampLen = 13;
            String[] result = new String[2];
            result[0] = new String(copyRange(src, 0, timestampLen));
            // The expiry text runs from just after the dash up to the first space.
            result[1] = new String(copyRange(src, timestampLen + 1, indexOfByte(src, ' ')));
            return result;
        }

        private static String stripHeader(String src) {
            if (src == null) {
                return src;
            }
            if (!hasTimeHeader(src.getBytes())) {
                return src;
            }
            // Everything after the first space is the stored value. Text without a valid header is
            // returned unchanged.
            int index = src.indexOf((char) ' ');
            String result = src.substring(index + 1, src.length());
            return result;
        }
    }
}

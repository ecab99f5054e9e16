/*
 * Stores ad data as files in one SDK folder, with a marker file beside each data file. writeFile
 * removes the marker, writes and syncs the data, then creates the marker; deleteFile removes the
 * marker first. exists, readFile, loadAds and loadConfig trust only marked files, so a
 * half-written file is never read. Creatives are kept one JSON file each. Cache snapshots are
 * named by time: saveSnapshot writes one, rollback prunes the older ones, and loadConfig reads
 * back the newest complete one.
 */
package ad;

import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ad.cache.AdErrorCode;
import ad.cache.CacheConfig;
import ad.cache.ConfigSerializer;
import ad.cache.DetailedError;
import ad.cache.ResponseParser;
import model.Ad;
import model.CacheOperation;
import util.CacheResult;
import util.Result;

/**
 * The SDK's own files: settings, the stored creatives ("ad-" files) and the snapshots of the
 * cache ("adcfg-" files named by their time). A file counts only once its "_SUCCESS" marker is
 * written after it.
 */
public class DiskAdStorage implements AdStorage {
    public final File directory;

    public DiskAdStorage(File filesDir) {
        // Every file lives in this one subfolder of filesDir; this class never creates the folder
        // itself.
        this.directory = new File(filesDir, "com.example_vendor_ads");
    }

    public boolean exists(String name) {
        // Presence depends on the marker alone, not on the data file.
        return new File(directory, name + "_SUCCESS").exists();
    }

    public Result readFile(String name) {
        if (!exists(name)) {
            return Result.failure(new DetailedError(AdErrorCode.STORAGE_ERROR, "missing " + name));
        }
        try {
            return Result.success(Files.readAllBytes(new File(directory, name).toPath()));
        } catch (IOException | SecurityException e) {
            return Result.failure(new DetailedError(AdErrorCode.STORAGE_ERROR, name, e));
        }
    }

    public CacheResult writeFile(byte[] data, String name) {
        File marker = new File(directory, name + "_SUCCESS");
        try {
            // The old marker goes first, so a crash during the write leaves the data unmarked, and
            // readers then ignore it.
            marker.delete();
            try (FileOutputStream output = new FileOutputStream(new File(directory, name))) {
                output.write(data);
                // sync forces the bytes to disk before the marker can be created.
                output.getFD().sync();
            }
            // An empty marker created last is what marks the write as complete.
            new FileOutputStream(marker).close();
            return CacheResult.success();
        } catch (IOException | SecurityException e) {
            return CacheResult.failure(new DetailedError(AdErrorCode.STORAGE_ERROR, name, e));
        }
    }

    public CacheResult deleteFile(String name) {
        // Removing the marker first makes the file count as gone even if deleting the data then
        // fails.
        new File(directory, name + "_SUCCESS").delete();
        File file = new File(directory, name);
        // A data file that is already absent counts as deleted successfully.
        if (file.exists() && !file.delete()) {
            return CacheResult.failure(new DetailedError(AdErrorCode.STORAGE_ERROR, "cannot delete " + name));
        }
        return CacheResult.success();
    }

    public CacheResult storeAd(Ad ad) {
        return writeFile(ad.json.getBytes(StandardCharsets.UTF_8), adFileName(ad));
    }

    public void removeAd(Ad ad) {
        deleteFile(adFileName(ad));
    }

    public Result loadAds(ResponseParser parser) {
        List<Ad> ads = new ArrayList<>();
        for (String name : directory.list()) {
            // Marker files also start with "ad-", so they are skipped here, and so are unmarked
            // files left by unfinished writes.
            if (!name.startsWith("ad-") || name.endsWith("_SUCCESS") || !exists(name)) {
                continue;
            }
            Result text = readFile(name);
            if (!text.success) {
                // One unreadable or unparseable creative fails the whole load; it is not skipped.
                return text;
            }
            try {
                ads.add(parser.parseCreative(new JSONObject(new String((byte[]) text.value, StandardCharsets.UTF_8))));
            } catch (Exception e) {
                return Result.failure(new DetailedError(AdErrorCode.STORAGE_ERROR, name, e));
            }
        }
        return Result.success(ads);
    }

    /**
     * Saves the snapshot made at time; there is none to save before a media config is known.
     */
    public CacheResult saveSnapshot(ConfigSerializer snapshot, long time) {
        if (snapshot.mediaConfig == null) {
            return CacheResult.success();
        }
        Result json = snapshot.toJson();
        if (!json.success) {
            return CacheResult.failure(json.error);
        }
        // For example, time 1234 writes "adcfg-1234" and its marker.
        return writeFile(((String) json.value).getBytes(StandardCharsets.UTF_8), "adcfg-" + time);
    }

    /**
     * Deletes the snapshots made at or before time, once a newer one is saved.
     */
    public void rollback(long time) {
        for (String name : directory.list(new CacheFileFilter(this))) {
            // The filter's names are read as "adcfg-" followed by a time; for example,
            // "adcfg-1234" gives 1234, which is deleted when time is 1234 or more.
            if (Long.parseLong(name.substring("adcfg-".length())) <= time) {
                deleteFile(name);
            }
        }
    }

    /**
     * The newest saved snapshot with its time, or an empty one at time 0 when none is saved.
     */
    public Result loadConfig(ResponseParser parser) {
        long latest = 0;
        for (String name : directory.list(new CacheFileFilter(this))) {
            long time = Long.parseLong(name.substring("adcfg-".length()));
            // Only marked snapshots count; for example, marked adcfg-100 and adcfg-250 give latest
            // 250.
            if (exists(name) && time > latest) {
                latest = time;
            }
        }
        if (latest == 0) {
            // The empty snapshot has a null media config, so saveSnapshot writes nothing for it.
            return Result.success(new Pair<>(0L, new ConfigSerializer(new HashMap(), new HashMap(), null)));
        }
        Result text = readFile("adcfg-" + latest);
        if (!text.success) {
            return text;
        }
        try {
            CacheConfig config = parser.parseResponse(new String((byte[]) text.value, StandardCharsets.UTF_8));
            Map nextPlayableTimes = new HashMap();
            // Each slot operation becomes key to value in the map; a repeated key keeps its last
            // value.
            for (CacheOperation operation : (List<CacheOperation>) config.slots) {
                nextPlayableTimes.put(operation.key, operation.value);
            }
            return Result.success(new Pair<>(latest, new ConfigSerializer(nextPlayableTimes, config.weights, config.mediaConfig)));
        } catch (Exception e) {
            return Result.failure(new DetailedError(AdErrorCode.STORAGE_ERROR, "adcfg-" + latest, e));
        }
    }

    public static String adFileName(Ad ad) {
        // For example, a key value "a:b" gives "ad-a_b".
        return "ad-" + ad.key.getValue().replace(':', '_');
    }
}

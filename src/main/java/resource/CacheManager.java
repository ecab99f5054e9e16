/*
 * Keeps an in-memory map from file name to ResourceFile for the FileManager's cache. load seeds
 * the map from names already on disk, with no source url; getFile looks a value up by its derived
 * name and replaces a missing or url-less entry with one that carries the value's url. Everything
 * else reads or trims that one map.
 */
package resource;

import android.os.Handler;
import android.os.HandlerThread;

import disk.FileManager;
import disk.ResourceFileNames;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.Ad;
import model.AdFieldValue;
import util.CacheResult;
import util.Result;

/**
 * The creatives' resource files in the disk cache, one ResourceFile per file, by file name.
 */
public class CacheManager {
    public final FileManager storage;
    public final HandlerThread handlerThread = new HandlerThread("resource.CacheManager");
    public Handler handler;
    /**
     * A LinkedHashMap keeps insertion order, which getKeys returns; putting a name that is already
     * present keeps its original place.
     */
    public final Map<String, ResourceFile> files = new LinkedHashMap<>();

    public CacheManager(FileManager storage) {
        this.storage = storage;
    }

    /**
     * Registers the resource files already in the cache.
     */
    public synchronized CacheResult load() {
        Result names = storage.holder.cache.list();
        if (!names.success) {
            return CacheResult.failure(names.error);
        }
        // The unchecked cast relies on list returning its names as Strings in value.
        for (String name : (List<String>) names.value) {
            ResourceFileNames.ResourceType type = ResourceFileNames.typeOf(name);
            if (type == ResourceFileNames.ResourceType.PERMANENT_RESOURCE || type == ResourceFileNames.ResourceType.TEMPORARY_RESOURCE) {
                // A name that is already registered is replaced, url included, by a url-less
                // entry.
                files.put(name, new ResourceFile(name, null, storage));
            }
        }
        return CacheResult.success();
    }

    public synchronized ResourceFile getFile(AdFieldValue value) {
        String name = ResourceFileNames.toResourceFileName(value);
        ResourceFile file = files.get(name);
        // An entry from load has url null, so the first request replaces it; a value whose url is
        // null makes a new entry on every call.
        if (file == null || file.url == null) {
            file = new ResourceFile(name, value.url, storage);
            files.put(name, file);
        }
        return file;
    }

    /**
     * The local path of a resource that is fully cached, else null.
     */
    public String getPath(AdFieldValue value) {
        if (value == null) {
            return null;
        }
        ResourceFile file = getFile(value);
        // getFile registers the entry even when the file is not yet complete.
        return file.isCompleted() ? file.getLocalPath() : null;
    }

    public List<ResourceFile> getFiles(Ad ad) {
        List<ResourceFile> list = new ArrayList<>();
        for (AdFieldValue value : ad.fieldValues) {
            list.add(getFile(value));
        }
        return list;
    }

    /**
     * File names in the order they were registered.
     */
    public synchronized List<String> getKeys() {
        // A copy, so callers can remove keys while iterating over it.
        return new ArrayList<>(files.keySet());
    }

    public synchronized void remove(String key) {
        files.remove(key);
    }
}

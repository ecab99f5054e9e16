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
 * The creatives' resource files in the disk cache, one AdEvent per file, by file name.
 */
public class CacheManager {
    public final FileManager storage;
    public final HandlerThread handlerThread = new HandlerThread("resource.CacheManager");
    public Handler handler;
    public final Map<String, AdEvent> events = new LinkedHashMap<>();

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
        for (String name : (List<String>) names.value) {
            ResourceFileNames.ResourceType type = ResourceFileNames.typeOf(name);
            if (type == ResourceFileNames.ResourceType.PERMANENT_RESOURCE || type == ResourceFileNames.ResourceType.TEMPORARY_RESOURCE) {
                events.put(name, new AdEvent(name, null, storage));
            }
        }
        return CacheResult.success();
    }

    public synchronized AdEvent getEvent(AdFieldValue value) {
        String name = ResourceFileNames.toResourceFileName(value);
        AdEvent event = events.get(name);
        if (event == null || event.url == null) {
            event = new AdEvent(name, value.url, storage);
            events.put(name, event);
        }
        return event;
    }

    /**
     * The local path of a resource that is fully cached, else null.
     */
    public String getPath(AdFieldValue value) {
        if (value == null) {
            return null;
        }
        AdEvent event = getEvent(value);
        return event.isCompleted() ? event.getLocalPath() : null;
    }

    public List<AdEvent> getEvents(Ad ad) {
        List<AdEvent> list = new ArrayList<>();
        for (AdFieldValue value : ad.fieldValues) {
            list.add(getEvent(value));
        }
        return list;
    }

    /**
     * File names in the order they were registered.
     */
    public synchronized List<String> getKeys() {
        return new ArrayList<>(events.keySet());
    }

    public synchronized void remove(String key) {
        events.remove(key);
    }
}

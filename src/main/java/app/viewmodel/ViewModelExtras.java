/*
 * Holds view model extras as an insertion-ordered map per instance, keyed by ExtrasKey. Subclasses
 * decide how get reads that map, and Empty is a shared singleton whose get returns null for any
 * key.
 */
package app.viewmodel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * `ViewModel` で使用する `Extras`
 */
public abstract class ViewModelExtras {

    /**
     * マップ
     */
    private final Map<ExtrasKey, Object> extrasMap = new LinkedHashMap<>();

    /**
     * 保持しているマップを取得する。
     */
    @NonNull
    public final Map<ExtrasKey, Object> getMap() {
        // Returns the live map, not a copy, so callers such as MutableViewModelExtras write
        // straight into this instance.
        return this.extrasMap;
    }

    /**
     * Extrasのキーを表すインターフェース
     */
    public interface ExtrasKey { }

    /**
     * 値を取得する。
     * @param key キー
     * @return 値。
     */
    @Nullable
    public abstract Object get(@NonNull ExtrasKey key);

    /**
     * 空の `Extras`。
     */
    public static final class Empty extends ViewModelExtras {
        public static final Empty INSTANCE = new Empty();

        private Empty() { }

        @Nullable
        @Override
        public Object get(@NonNull ExtrasKey key) {
            Intrinsics.checkNotNullParameter(key, "key");
            return null;
        }
    }

}

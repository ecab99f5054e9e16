package app.viewmodel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * `ViewModel` で使用する `Extras` 可変版
 */
public final class MutableViewModelExtras
        extends ViewModelExtras
{

    /**
     * 初期値つきのコンストラクタ
     * @param initialExtras Extras。この値が保持するキーと値がインスタンス生成時に渡される。
     */
    public MutableViewModelExtras(@NonNull ViewModelExtras initialExtras) {
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        // Entries are copied once at construction. Later changes to initialExtras are not seen,
        // but the value objects themselves are shared.
        this.getMap().putAll(initialExtras.getMap());
    }

    /**
     * コンストラクタ
     */
    public MutableViewModelExtras() {
        // Mask 1 marks the argument as defaulted, so this starts from Empty and holds no entries.
        this(null, 1, null);
    }

    @Nullable
    @Override
    public Object get(@NonNull ExtrasKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.getMap().get(key);
    }

    /**
     * 値を設定する。
     */
    public final void set(@NonNull ExtrasKey key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // A null value is stored as given. get then cannot tell it apart from a missing key.
        this.getMap().put(key, value);
    }

    public MutableViewModelExtras(ViewModelExtras extras, int mask, DefaultConstructorMarker marker) {
        // With bit 1 set, extras is ignored and Empty.INSTANCE is used. With the bit clear, a null
        // extras fails the check in the main constructor.
        this((mask & 1) != 0 ? ViewModelExtras.Empty.INSTANCE : extras);
    }
}

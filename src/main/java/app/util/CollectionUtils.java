package app.util;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Collection;

/**
 * コレクション処理ユーティリティ
 */
public abstract class CollectionUtils {

    /**
     * 空コレクション
     */
    @SuppressWarnings("unchecked")
    public static final Collection EMPTY = Collections.unmodifiableCollection(new ArrayList());

    /**
     * コレクションが null または 空([Collection#isEmpty()])かどうか。
     * @param collection コレクション。
     * @return {@code collection} が null または 空 の場合は true、それ以外は false。
     */
    public static boolean isNullOrEmpty(final Collection collection) {
        // The null test must come first. Because || short-circuits, isEmpty() is never called on
        // null.
        return collection == null || collection.isEmpty();
    }

}

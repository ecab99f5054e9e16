/*
 * Builds and classifies the names of cached resource files: a prefix marks a resource as permanent
 * or temporary, the body comes from a hash of the resource name, and the original extension is
 * kept. Success-mark files carry an extra .success suffix, and typeOf sorts a name into these
 * kinds.
 */
package disk;

import ad.cache.Hashing;

import model.AdFieldValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ディスクキャッシュされたファイルの名前を解決するための
 * ユーティリティ関数群
 */
public abstract class ResourceFileNames {

    public enum ResourceType {
        UNKNOWN,
        SDK_VERSION,
        PERMANENT_RESOURCE,
        TEMPORARY_RESOURCE,
        SUCCESS,
        USER_SETTING,
    }

    public static final Pattern EXTENSION_PATTERN = Pattern.compile("(\\.\\w+)$");

    static public String toResourceFileName(AdFieldValue value) {
        final String head;
        if (value.permanent) {
            head = "res-5.";
        } else {
            head = "res-6.";
        }
        final String fileNameSrc = value.name;

        // When the hash helper returns null, non-alphanumeric characters become underscores, so
        // "a/b.mp4" yields "a_b_mp4" before the suffix is added.
        String fileNameSpecifier = Hashing.sha256Base64(fileNameSrc);
        if (fileNameSpecifier == null) {
            fileNameSpecifier = fileNameSrc.replaceAll("[^a-zA-Z0-9]", "_");
        }

        String fileNameSuffix = "";
        // Only a final dot followed by word characters counts: "clip.tar.gz" keeps ".gz", while
        // "clip" and "clip.v-1" get no suffix.
        java.util.regex.Matcher m = EXTENSION_PATTERN.matcher(value.name);
        if (m.find()) {
            fileNameSuffix = m.group(1);
        }

        return head + fileNameSpecifier + fileNameSuffix;
    }

    static public ResourceType typeOf(String name) {
        // The .success check comes before the prefix checks, so "res-5.x.success" is classified as
        // SUCCESS.
        if (name.equals("sdk.version")) {
            return ResourceType.SDK_VERSION;
        } else if (name.endsWith(".success")) {
            return ResourceType.SUCCESS;
        } else if (isPermanentResource(name)) {
            return ResourceType.PERMANENT_RESOURCE;
        } else if (isTemporaryResource(name)) {
            return ResourceType.TEMPORARY_RESOURCE;
        } else {
            return ResourceType.UNKNOWN;
        }
    }

    /**
     * 成功マークに含まれる文字列を除去する
     * "fname.success" => "fname"
     */
    public static String stripSuccessSuffix(String fileName) {
        // Drops the last eight characters without checking the suffix; a name shorter than eight
        // characters throws StringIndexOutOfBoundsException.
        return fileName.substring(0, fileName.length() - ".success".length());
    }

    /**
     * リソースファイル名から、対応する成功マークのファイル名に変換する
     * "fname" => "fname.success"
     */
    public static String toSuccessName(String fileName) {
        return fileName + ".success";
    }

    public static boolean isPermanentResource(String fileName) {
        return fileName.startsWith("res-5.") && !fileName.endsWith(".success");
    }

    public static boolean isTemporaryResource(String fileName) {
        return fileName.startsWith("res-6.") && !fileName.endsWith(".success");
    }

}

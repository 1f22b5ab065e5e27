/*
 * Keeps a file path in a StringBuilder in normalized form: runs of separators collapse to one and
 * a trailing separator is dropped, unless the path is the root separator alone. Mutators change
 * this object in place and return it for chaining; setPath and appendRaw also record their last
 * raw input in rawPath. Joining goes through appendSegment, which inserts at most one separator
 * and then normalizes again. Parent lookups strip the last segment, either in place or on a copy.
 * Equality compares the normalized text and also accepts a plain String.
 */
package cn.melbenex.sdk.cache;

import android.text.TextUtils;

import java.io.File;

public class FilePath {
    protected StringBuilder path;
    private StringBuilder rawPath;
    private boolean trailingSeparator;

    /**
     * Copies only the path text and the trailing flag into new builders, so the copy and the
     * source can change independently; rawPath starts empty.
     */
    public FilePath(FilePath other) {
        path = new StringBuilder();
        rawPath = new StringBuilder();
        path.append(other.path);
        trailingSeparator = other.trailingSeparator;
    }

    /**
     * A null or empty string leaves an empty path and skips normalization.
     */
    public FilePath(String s) {
        path = new StringBuilder();
        rawPath = new StringBuilder();
        if (!TextUtils.isEmpty(s)) {
            path.append(s);
            normalize();
        }
    }

    /**
     * Only the path is reset; rawPath keeps the last raw input.
     */
    public FilePath clear() {
        if (path.length() > 0) {
            path.delete(0, path.length());
            trailingSeparator = false;
        }
        return this;
    }

    public FilePath setPath(String s) {
        clear();
        appendRaw(s);
        normalize();
        return this;
    }

    // 合并连续的分隔符，并去掉末尾多余的分隔符
    private void normalize() {
        // n is 1 while the character to the right of i is not a separator, so the rightmost
        // separator of each run is kept and the rest are deleted; for example, "a//b/" becomes
        // "a/b/".
        int n = 1;
        int i = path.length() - 1;
        while (i >= 0) {
            char c;
            c = path.charAt(i);
            if (c == File.separatorChar && n != 0) {
                n = 0;
            } else if (c == File.separatorChar) {
                path.deleteCharAt(i);
            } else {
                n = 1;
            }
            --i;
        }
        // After collapsing, a trailing separator is removed unless the path is a single character,
        // so "a/b/" becomes "a/b", while "/" stays with trailingSeparator true; only the bare root
        // keeps the flag set.
        trailingSeparator = endsWithSeparator(path);
        if (trailingSeparator && path.length() > 1) {
            path.deleteCharAt(path.length() - 1);
            trailingSeparator = false;
        }
    }

    private boolean endsWithSeparator(StringBuilder b) {
        return b.length() > 0 && b.length() - 1 == b.lastIndexOf(File.separator);
    }

    /**
     * Cuts from the last separator before the final character to the end; "/a/b" gives "/a", "a"
     * gives "", and "/a" gives "" because the separator at index 0 is cut too; "" and "/" come
     * back unchanged.
     */
    private StringBuilder removeLastSegment(StringBuilder b) {
        int size = b.length();
        boolean isRoot = size == 0;
        boolean isRootStart = (size == 1) && (File.separatorChar == b.charAt(0));
        if (isRoot || isRootStart) {
            return b;
        }
        int startIndex = size - 1;
        int index = startIndex;
        int i = startIndex;
        while (i >= 0) {
            char c = b.charAt(i);
            if (c == File.separatorChar && i != startIndex) {
                index = i;
                break;
            }
            i--;
        }
        if (index != startIndex) {
            startIndex = index;
        } else {
            // No earlier separator was found, so the whole text is a single segment and is
            // removed.
            startIndex = 0;
        }
        b.delete(startIndex, size);
        return b;
    }

    private FilePath toParent() {
        removeLastSegment(path);
        return this;
    }

    /**
     * A null or empty segment leaves the path unchanged and skips normalization.
     */
    private FilePath appendSegment(StringBuilder b) {
        if (b == null || b.length() == 0) {
            return this;
        }
        // Adds a separator only when neither side already supplies one and the path is not empty,
        // so a relative segment stays relative. normalize then removes any doubled separator.
        if (!trailingSeparator && path.length() > 0) {
            if (b.charAt(0) != File.separatorChar) {
                path.append(File.separator);
            }
        }
        path.append(b);
        normalize();
        return this;
    }

    // 将 other 接在当前路径之后，并取其结果
    private FilePath assignFrom(FilePath other) {
        // Joins on a copy and then takes over the copy's builder and flag, so this object ends up
        // holding the combined path.
        other = new FilePath(this).appendPath(other);
        path = other.path;
        trailingSeparator = other.trailingSeparator;
        return this;
    }

    /**
     * Replaces rawPath with s and appends s as a segment; a null s throws NullPointerException
     * from the StringBuilder constructor.
     */
    public FilePath appendRaw(String s) {
        if (rawPath == null) {
            rawPath = new StringBuilder(s);
        } else {
            rawPath.delete(0, rawPath.length()).append(s);
        }
        StringBuilder b = new StringBuilder(s);
        return appendSegment(b);
    }

    public FilePath appendPath(FilePath other) {
        // Appends the other path's already-normalized text: "a" plus "b/c" gives "a/b/c", and "a"
        // plus "/b" also gives "a/b" because no extra separator is added.
        return appendSegment(other.path);
    }

    public FilePath appendPath(String s) {
        // Normalizes s through a temporary FilePath before joining it.
        return assignFrom(new FilePath(s));
    }

    public FilePath appendPathObject(FilePath other) {
        return assignFrom(new FilePath(other));
    }

    /**
     * Works on a copy, so this path is unchanged; an empty path gives "".
     */
    public String getParent() {
        if (path.length() == 0) {
            return "";
        }
        return removeLastSegment(new StringBuilder(path)).toString();
    }

    public FilePath parentCopy() {
        // The copy loses its last segment and this object is unchanged.
        return new FilePath(this).toParent();
    }

    @Override
    public String toString() {
        return path.toString();
    }

    /**
     * A String argument is compared as given, without normalization, so FilePath "a" does not
     * equal "a/".
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof String) {
            return toString().equals(o);
        }
        if (!(o instanceof FilePath)) {
            return false;
        }
        return toString().equals(((FilePath) o).toString());
    }
}

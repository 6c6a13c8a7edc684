/*
 * Searches and lays out a size-annotated DiskNode tree. Glob and substring matching drive a
 * stack-based subtree search. Its result, or the current folder's items from getDisplayItems,
 * feeds three layouts: nested squarified treemap rectangles, icicle bars stacked one row per
 * depth, and donut slices by angle. Each layout first drops zero-size nodes and folds small
 * trailing items into a synthetic group node. Each also passes a top-level color index down, so
 * every descendant shares its top ancestor's index. No state is shared between calls.
 */
package com.landelin.mydisk;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Pure layout / search / treemap / icicle / donut geometry engine.
 *
 * All methods are static and free of Android view dependencies.
 */
public final class LayoutEngine {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private LayoutEngine() {}

    // ------------------------------------------------------------------ glob / query

    /** Iterative glob matcher: '*' matches any sequence, '?' matches one char. No regex. */
    public static boolean globMatch(String s, String p) {
        int sn = s.length(), pn = p.length();
        // star holds the pattern index of the last '*' seen, or -1 if none; match is the subject
        // index where that star's current absorption ends, which allows backtracking without
        // recursion.
        int si = 0, pi = 0, star = -1, match = 0;
        while (si < sn) {
            if (pi < pn && (p.charAt(pi) == '?' || p.charAt(pi) == s.charAt(si))) {
                si++; pi++;
            } else if (pi < pn && p.charAt(pi) == '*') {
                star = pi; match = si; pi++;
            } else if (star != -1) {
                // Backtracking step: let the last '*' swallow one more character and retry the
                // rest of the pattern. Example: s "abc" with p "a*c". 'b' fails against 'c', so
                // match becomes 2, then 'c' matches and the result is true.
                pi = star + 1; match++; si = match;
            } else {
                // A mismatch with no earlier '*' cannot be recovered. Matching is anchored at both
                // ends and case-sensitive, so callers must lowercase both sides themselves.
                return false;
            }
        }
        while (pi < pn && p.charAt(pi) == '*') pi++;
        // Trailing '*'s may match nothing, so "abc" matches "abc**". An empty pattern matches only
        // an empty subject.
        return pi == pn;
    }

    /** Parses space-separated query terms and matches each against the given string fields. */
    public static boolean matchesQuery(String name, String relPath, String rawQuery) {
        // A null query becomes empty and matches everything. Only the query is lowercased here, so
        // callers must pass name and relPath already lowercased.
        String q = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return true;
        // A '/' or '\' anywhere in the query switches to path mode, matching against relPath with
        // both separators normalized to '/'. relPath must then be non-null.
        boolean pathMode = q.indexOf('/') >= 0 || q.indexOf('\\') >= 0;
        String subject = pathMode ? relPath.replace('\\', '/') : name;
        String query = pathMode ? q.replace('\\', '/') : q;
        // Terms are ANDed. Example: "photo *.jpg" matches "photo_01.jpg", because "photo" is a
        // substring and "*.jpg" globs the whole name. A bare "jpg" would match only as a
        // substring.
        for (String term : query.split("\\s+")) {
            if (term.isEmpty()) continue;
            boolean hasGlob = term.indexOf('*') >= 0 || term.indexOf('?') >= 0;
            if (hasGlob ? !globMatch(subject, term) : !subject.contains(term)) return false;
        }
        return true;
    }

    /** Immutable result of a global subtree search. */
    public static final class GlobalSearchResult {
        public final String query;
        public final List<DiskNode> items;
        /**
         * totalMatches counts every match before the limit is applied, so it can exceed
         * items.size().
         */
        public final int totalMatches;
        public final int folderMatches;
        public final int fileMatches;
        /**
         * totalBytes is deduplicated: a match nested inside another match adds nothing to it.
         */
        public final long totalBytes;
        /**
         * scope is always "all", "folders" or "files" after searchGlobalNodes normalizes it.
         */
        public final String scope;

        public GlobalSearchResult(String query, List<DiskNode> items, int totalMatches,
                                  int folderMatches, int fileMatches, long totalBytes, String scope) {
            this.query = query; this.items = items; this.totalMatches = totalMatches;
            this.folderMatches = folderMatches; this.fileMatches = fileMatches;
            this.totalBytes = totalBytes; this.scope = scope;
        }

        /**
         * Builds a label such as "1 folder, 1,200 files". The US locale fixes the comma grouping,
         * the singular form is chosen for a count of 1, and the label falls back to "0 matches".
         */
        public String summaryCounts() {
            StringBuilder sb = new StringBuilder();
            if (folderMatches > 0) {
                sb.append(String.format(Locale.US, "%,d folder%s",
                        folderMatches, folderMatches == 1 ? "" : "s"));
            }
            if (fileMatches > 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(String.format(Locale.US, "%,d file%s",
                        fileMatches, fileMatches == 1 ? "" : "s"));
            }
            return sb.length() > 0 ? sb.toString() : "0 matches";
        }
    }

    /**
     * Scans the entire subtree under rootNode and returns every item whose name,
     * or path relative to rootNode, matches the query.
     * Returns up to {@code limit} items sorted by size descending.
     */
    public static GlobalSearchResult searchGlobalNodes(DiskNode rootNode, String rawQuery,
                                                       String onlyKind, int limit) {
        String query = rawQuery == null ? "" : rawQuery.trim();
        // Any unrecognized onlyKind, including null, is treated as "all".
        String kind = ("folders".equals(onlyKind) || "files".equals(onlyKind)) ? onlyKind : "all";
        if (query.isEmpty() || rootNode == null) {
            return new GlobalSearchResult("", new ArrayList<>(), 0, 0, 0, 0L, kind);
        }
        // A trailing separator is added so stripping it yields a relative path with no leading
        // separator. Example: root "/sdcard" and node "/sdcard/DCIM/a.jpg" give "DCIM/a.jpg".
        String rootPrefix = rootNode.path.endsWith(File.separator) ? rootNode.path : rootNode.path + File.separator;
        int prefLen = rootPrefix.length();
        boolean pathMode = query.indexOf('/') >= 0 || query.indexOf('\\') >= 0;

        List<DiskNode> all = new ArrayList<>();
        Set<DiskNode> matched = new HashSet<>();
        int files = 0, dirs = 0;
        ArrayDeque<DiskNode> stack = new ArrayDeque<>();
        // The root itself is never tested. Children are pushed in reverse so they pop in list
        // order, giving a pre-order walk.
        for (int i = rootNode.children.size() - 1; i >= 0; i--) stack.push(rootNode.children.get(i));
        while (!stack.isEmpty()) {
            DiskNode node = stack.pop();
            // Group nodes are skipped together with their whole contents.
            if (node.isGroup) continue;
            // The relative path is built only in path mode. Otherwise matchesQuery ignores it, and
            // the empty string is never dereferenced.
            String rel = "";
            if (pathMode) {
                String p = node.path.startsWith(rootPrefix) ? node.path.substring(prefLen) : node.path;
                rel = p.toLowerCase(Locale.ROOT);
            }
            // Directories are always descended into, even when they do not match or the kind is
            // "files", so nested matches are still found.
            if (node.isDir) {
                if (("all".equals(kind) || "folders".equals(kind))
                        && matchesQuery(node.name.toLowerCase(Locale.ROOT), rel, query)) {
                    all.add(node); matched.add(node); dirs++;
                }
                for (int i = node.children.size() - 1; i >= 0; i--) stack.push(node.children.get(i));
            } else if (("all".equals(kind) || "files".equals(kind))
                    && matchesQuery(node.name.toLowerCase(Locale.ROOT), rel, query)) {
                all.add(node); matched.add(node); files++;
            }
        }
        all.sort(DiskNode.BY_SIZE_DESC);

        // Total bytes only count matches that are not nested under another match.
        int totalAll = all.size();
        long deduped = 0L;
        for (DiskNode m : all) {
            // Walks the ancestors through the matched set. Example: folder A (10 MB) and A/x.jpg
            // (2 MB) both match, so only 10 MB is added. The cost is matches times depth.
            DiskNode p = m.parent; boolean keep = true;
            while (p != null) { if (matched.contains(p)) { keep = false; break; } p = p.parent; }
            if (keep) deduped += m.size;
        }
        // The truncated subList is copied so the result does not alias the full list. When limit
        // is not exceeded, the full list itself is returned.
        List<DiskNode> limited = all.size() > limit ? new ArrayList<>(all.subList(0, limit)) : all;
        return new GlobalSearchResult(query, limited, totalAll, dirs, files, deduped, kind);
    }

    /** Returns up to {@code limit} of the largest files anywhere under rootNode (not directories). */
    public static List<DiskNode> collectLargestFiles(DiskNode rootNode, int limit) {
        // If rootNode is itself a file, it is the only result. Push order does not matter because
        // the list is sorted afterwards.
        List<DiskNode> out = new ArrayList<>();
        if (rootNode == null) return out;
        ArrayDeque<DiskNode> stack = new ArrayDeque<>();
        stack.push(rootNode);
        while (!stack.isEmpty()) {
            DiskNode node = stack.pop();
            if (node.isDir) { for (DiskNode ch : node.children) stack.push(ch); }
            else out.add(node);
        }
        out.sort(DiskNode.BY_SIZE_DESC);
        if (out.size() > limit) out = new ArrayList<>(out.subList(0, limit));
        return out;
    }

    /** Returns the display items for the current folder / filter / scope combination. */
    public static List<DiskNode> getDisplayItems(DiskNode rootNode, String filter, GlobalSearchResult searchResult) {
        // A search result overrides the filter and the folder. Copying keeps later edits to the
        // returned list away from searchResult.items.
        if (searchResult != null) return new ArrayList<>(searchResult.items);
        if (rootNode == null) return new ArrayList<>();
        // The "files" filter flattens the whole subtree into its 400 largest files instead of
        // showing direct children.
        if ("files".equals(filter)) return collectLargestFiles(rootNode, 400);
        return rootNode.filteredChildren(filter);
    }

    // ------------------------------------------------------------------ tiny-bucket grouping

    /**
     * Collapses tiny siblings into a single "N smaller items" bucket.
     *
     * @param minFrac    minimum fractional size to be kept as its own rectangle
     * @param maxVisible at most this many items are kept individually by size (the first two always are)
     */
    private static List<DiskNode> groupSmallNodes(List<DiskNode> nodes, DiskNode parent,
                                                   double minFrac, int maxVisible) {
        List<DiskNode> valid = new ArrayList<>();
        long total = 0;
        // Nodes with size 0 or less are dropped here, so they never get a rectangle or bar.
        for (DiskNode n : nodes) if (n.size > 0) { valid.add(n); total += n.size; }
        if (valid.isEmpty() || total <= 0) return new ArrayList<>();
        List<DiskNode> kept = new ArrayList<>(), small = new ArrayList<>();
        for (int i = 0; i < valid.size(); i++) {
            DiskNode n = valid.get(i);
            // Operator precedence gives (i < maxVisible && fraction >= minFrac) || i < 2.
            // Selection is by position, so input is expected largest-first. Example: total 1000
            // with minFrac 0.01 and sizes 500, 300, 150, 45, 5 keeps the first four, and 5 falls
            // to small.
            if (i < maxVisible && (double) n.size / total >= minFrac || i < 2) kept.add(n);
            else small.add(n);
        }
        // A single leftover keeps its own entry, since a one-item bucket would only hide its name.
        if (small.size() == 1) kept.add(small.get(0));
        else if (small.size() > 1) {
            int files = 0, dirs = 0; long sz = 0;
            for (DiskNode n : small) {
                sz += n.size;
                // A directory adds its own fileCount and dirCount plus one for itself, so the
                // bucket's totals cover everything folded into it.
                if (n.isDir) { files += n.fileCount; dirs += n.dirCount + 1; } else files++;
            }
            // The synthetic bucket is built with parent as its parent, the collapsed nodes as its
            // children, and a label such as "[12 smaller items]".
            kept.add(new DiskNode(String.format(Locale.US, "[%,d smaller items]", small.size()),
                    parent != null ? parent.path : "", false, sz, files, dirs, 0L, "",
                    "other", parent, true, small));
        }
        return kept;
    }

    // ------------------------------------------------------------------ squarified treemap

    /** Worst aspect ratio for a candidate row (Bruls–Huizing–van Wijk). */
    private static double worstAspect(List<AreaItem> row, double side) {
        // Computes max(side²·max/sum², sum²/(side²·min)). Example: side 4 with areas 8 and 8 gives
        // max(0.5, 2) = 2, which matches two 4×2 rectangles.
        double sum = 0, mx = 0, mn = Double.POSITIVE_INFINITY;
        for (AreaItem a : row) {
            sum += a.area;
            if (a.area > mx) mx = a.area;
            if (a.area < mn) mn = a.area;
        }
        // Degenerate rows return infinity so squarifyLevel never grows a row with them.
        if (sum <= 0 || side <= 0 || mn <= 0) return Double.POSITIVE_INFINITY;
        double s2 = side * side, sum2 = sum * sum;
        return Math.max(s2 * mx / sum2, sum2 / (s2 * mn));
    }

    /**
     * Pairs a node with its area in square pixels, scaled from its byte size.
     */
    private static final class AreaItem {
        final DiskNode node; final double area;
        AreaItem(DiskNode n, double a) { node = n; area = a; }
    }

    public static final class TreemapRect {
        public final DiskNode node;
        public final float x, y, w, h;
        public final int depth;
        public final int topIndex;
        /**
         * Set by recurseTreemap only when a nested level was laid out inside this rectangle.
         */
        public boolean hasRenderedChildren;
        public TreemapRect(DiskNode n, float x, float y, float w, float h, int depth, int ti) {
            this.node = n; this.x = x; this.y = y; this.w = w; this.h = h; this.depth = depth; this.topIndex = ti;
        }
    }

    /**
     * Lays out one level of squarified rectangles inside (x, y, w, h).
     *
     * @param depth    depth level for every rect emitted in this call (recursive callers use depth+1)
     * @param topIndex top-level category color index; -1 means use each rect's running index in this level
     */
    private static List<TreemapRect> squarifyLevel(List<DiskNode> nodes, float x, float y,
                                                    float w, float h, int depth, int topIndex) {
        List<TreemapRect> out = new ArrayList<>();
        // An empty list or an area of a pixel or less yields nothing. Input order is kept as
        // given, so callers supply items largest-first.
        if (nodes.isEmpty() || w <= 1 || h <= 1) return out;
        long total = 0;
        for (DiskNode n : nodes) if (n.size > 0) total += n.size;
        if (total <= 0) return out;
        double area = (double) w * h;
        // scale is square pixels per size unit, so all areas together fill exactly w·h.
        double scale = area / total;
        List<AreaItem> items = new ArrayList<>();
        for (DiskNode n : nodes) if (n.size > 0) items.add(new AreaItem(n, n.size * scale));
        double cx = x, cy = y, cw = w, ch = h;
        int i = 0, n = items.size();
        int placed = 0;
        // The loop stops once the free strip shrinks under half a pixel, and any items not yet
        // placed are dropped.
        while (i < n && cw > 0.5 && ch > 0.5) {
            // Each row runs along the shorter side. A wide area gets a column at the left whose
            // length spans the height ch.
            boolean horizontal = cw >= ch;
            double side = horizontal ? ch : cw;
            List<AreaItem> row = new ArrayList<>();
            row.add(items.get(i));
            double best = worstAspect(row, side);
            i++;
            while (i < n) {
                row.add(items.get(i));
                double next = worstAspect(row, side);
                // Items are added greedily while the worst aspect ratio does not get worse.
                // Example: a 100×50 area with areas 2500 and 1500 gives ratio 1 for [2500] and
                // 4.27 with 1500 added, so 2500 takes a 50×50 square alone.
                if (next <= best) { best = next; i++; }
                else { row.remove(row.size() - 1); break; }
            }
            double rowArea = 0;
            for (AreaItem a : row) rowArea += a.area;
            // thickness is the row's extent across the free area. Each item's length along the row
            // is its area divided by thickness.
            double thickness = side > 0 ? rowArea / side : 0;
            if (thickness <= 0) break;
            double offset = horizontal ? cy : cx;
            for (AreaItem a : row) {
                double len = a.area / thickness;
                // With no inherited index, each rectangle takes its position within this level as
                // its color index.
                int ti = topIndex >= 0 ? topIndex : placed;
                if (horizontal) out.add(new TreemapRect(a.node, (float)cx, (float)offset, (float)thickness, (float)len, depth, ti));
                else            out.add(new TreemapRect(a.node, (float)offset, (float)cy, (float)len, (float)thickness, depth, ti));
                offset += len; placed++;
            }
            // The placed row is cut off the free area before the next row is computed.
            if (horizontal) { cx += thickness; cw -= thickness; }
            else            { cy += thickness; ch -= thickness; }
        }
        return out;
    }

    /**
     * Builds the full treemap layout for the given root and parameters.
     *
     * @param defaultDepth    maximum nesting depth when no search or files-only scope applies
     * @param headerHeightPx  height of the label strip at the top of each container
     * @param childInsetPx    inset applied to children inside a container
     */
    public static List<TreemapRect> computeTreemap(DiskNode root, float x, float y, float w, float h,
                                                    String filter, int defaultDepth,
                                                    float headerHeightPx, float childInsetPx,
                                                    GlobalSearchResult searchResult) {
        List<TreemapRect> out = new ArrayList<>();
        if (root == null || w <= 4 || h <= 4) return out;
        boolean searchRender = searchResult != null;
        String displayFilter = searchRender ? searchResult.scope : filter;
        List<DiskNode> items = getDisplayItems(root, filter, searchResult);
        // Items need roughly 220 square pixels, with a floor of 0.1%. Example: 1000×800 gives
        // 0.000275, raised to 0.001, while 200×100 gives 0.011.
        double minFrac = Math.max(0.001, 220.0 / Math.max((double) w * h, 1.0));
        items = groupSmallNodes(items, root, minFrac, 75);
        if (items.isEmpty()) return out;
        // A files-only scope is flat at depth 1, and a search allows one nested level below the
        // matches.
        int maxDepth = "files".equals(displayFilter) ? 1 : searchRender ? 2 : defaultDepth;
        recurseTreemap(items, x, y, w, h, 1, -1, displayFilter, searchRender, maxDepth,
                headerHeightPx, childInsetPx, out);
        return out;
    }

    private static void recurseTreemap(List<DiskNode> items, float x, float y, float w, float h,
                                        int depth, int inheritedTopIndex, String filter, boolean searchRender,
                                        int maxDepth, float headerHeightPx, float childInsetPx,
                                        List<TreemapRect> out) {
        // topIndex starts at -1, meaning "use running index" (set inside squarifyLevel).
        // After emitting children we pass rect.topIndex down so descendants inherit their
        // top-level ancestor's color.
        List<TreemapRect> levelRects = squarifyLevel(items, x, y, w, h, depth, inheritedTopIndex);
        for (TreemapRect r : levelRects) {
            // Rectangles under 2.5 px on either side are dropped along with their whole subtree.
            if (r.w < 2.5f || r.h < 2.5f) continue;
            out.add(r);
            DiskNode node = r.node;
            // Files, groups, flat files views and rectangles at the depth limit stay leaves.
            if ("files".equals(filter) || !node.isDir || node.isGroup || depth >= maxDepth) continue;
            // Nesting requires room for the header. With a 20 px header, the container must be at
            // least 68 wide and 50 tall.
            if (r.w < headerHeightPx * 3.4f || r.h < headerHeightPx * 2.5f) continue;
            if (node.children.isEmpty()) continue;
            // The folders filter applies at nested levels only outside search, so search matches
            // show all their contents.
            List<DiskNode> childAll = ("folders".equals(filter) && !searchRender)
                    ? node.filteredChildren("folders") : node.children;
            // Children sit below the header strip, inset on the left, right and bottom but not the
            // top.
            float ix = r.x + childInsetPx;
            float iy = r.y + headerHeightPx;
            float iw = r.w - childInsetPx * 2f;
            float ih = r.h - headerHeightPx - childInsetPx;
            // Nested levels group more aggressively, needing at least 0.6% of the parent or about
            // 180 square pixels.
            double childMinFrac = Math.max(0.006, 180.0 / Math.max((double) iw * ih, 1.0));
            List<DiskNode> childItems = groupSmallNodes(childAll, node, childMinFrac, 30);
            if (childItems.isEmpty()) continue;
            // This is set before recursing, so it can be true even if every child rectangle is
            // later culled for size.
            r.hasRenderedChildren = true;
            // Propagate the top-level color index down through the whole subtree.
            recurseTreemap(childItems, ix, iy, iw, ih, depth + 1, r.topIndex, filter, searchRender,
                    maxDepth, headerHeightPx, childInsetPx, out);
        }
    }

    // ------------------------------------------------------------------ icicle / sunburst

    public static final class IcicleBar {
        public final DiskNode node;
        public final float x, y, w, h;
        public final int depth;
        public final int topIndex;
        public final boolean isRoot;
        /**
         * isRoot marks the single full-width bar in row 0.
         */
        public IcicleBar(DiskNode n, float x, float y, float w, float h, int depth, int ti, boolean isRoot) {
            this.node = n; this.x = x; this.y = y; this.w = w; this.h = h; this.depth = depth; this.topIndex = ti; this.isRoot = isRoot;
        }
    }

    /** Icicle/sunburst layout with default min-width of 6 px. */
    public static List<IcicleBar> computeIcicle(DiskNode root, float x, float y, float w, float h,
                                                 String filter, int maxDepth, float barGapPx,
                                                 GlobalSearchResult searchResult) {
        // Delegates with a 6 px minimum bar width.
        return computeIcicle(root, x, y, w, h, filter, maxDepth, barGapPx, searchResult, 6f);
    }

    /**
     * Icicle/sunburst layout.
     *
     * @param barGapPx    vertical gap between rows
     * @param minBarWidth cull children narrower than this to prevent overdraw (at least 3 px)
     * @return flat list of bars; the root bar always occupies row 0
     */
    public static List<IcicleBar> computeIcicle(DiskNode root, float x, float y, float w, float h,
                                                 String filter, int maxDepth, float barGapPx,
                                                 GlobalSearchResult searchResult, float minBarWidth) {
        List<IcicleBar> out = new ArrayList<>();
        if (root == null || w <= 4 || h <= 4) return out;
        boolean searchRender = searchResult != null;
        String displayFilter = searchRender ? searchResult.scope : filter;
        List<DiskNode> items = getDisplayItems(root, filter, searchResult);
        List<DiskNode> valid = new ArrayList<>();
        long total = 0;
        for (DiskNode n : items) if (n.size > 0) { valid.add(n); total += n.size; }
        // effDepth counts the root row, so a files scope gives root plus one row, and a search
        // gives root plus two.
        int effDepth = "files".equals(displayFilter) ? 2 : searchRender ? 3 : maxDepth;
        // Rows split the height minus the gaps equally, with a 24 px floor. Example: h 400,
        // effDepth 4 and gap 2 give (400 - 6) / 4 = 98.5.
        float rowH = Math.max(24f, (h - (effDepth - 1) * barGapPx) / effDepth);
        DiskNode rootDisplay = root;
        // In search mode, the root bar shows a synthetic node built from the query, the match
        // counts and the deduplicated totalBytes.
        if (searchRender) {
            String label = "Search: \"" + searchResult.query + "\" (" + searchResult.summaryCounts() + ")";
            String labelPath = "Search: \"" + searchResult.query + "\"";
            rootDisplay = new DiskNode(label, labelPath, true, searchResult.totalBytes,
                    searchResult.fileMatches, searchResult.folderMatches, 0L, "",
                    "folder", null, true, null);
        }
        // The root bar spans the full width with color index 0.
        out.add(new IcicleBar(rootDisplay, x, y, w, rowH, 0, 0, true));
        // With nothing sized, only the root bar is returned.
        if (total <= 0) return out;
        // Grouping at level 1 still uses the real root as parent, even when the top bar is the
        // synthetic search node.
        fillIcicleLevel(valid, root, x, w, y, rowH, barGapPx, 1, -1, effDepth, displayFilter, searchRender,
                Math.max(3f, minBarWidth), out);
        return out;
    }

    private static void fillIcicleLevel(List<DiskNode> children, DiskNode parent, float x, float pw,
                                         float y, float rowH, float barGapPx, int depth, int topIndex,
                                         int effDepth, String filter, boolean searchRender,
                                         float minBarWidth, List<IcicleBar> out) {
        // Recursion stops at the depth limit or when the parent span is narrower than the minimum
        // bar width.
        if (depth >= effDepth || pw < minBarWidth) return;
        // Children are grouped so a kept bar is about minBarWidth wide. Example: pw 300 and width
        // 6 give 0.02, so items under 2% collapse.
        double childMinFrac = Math.max(0.002, minBarWidth / Math.max(pw, 1.0));
        children = groupSmallNodes(children, parent, childMinFrac, 55);
        if (children.isEmpty()) return;
        long total = 0;
        // The total is recomputed after grouping so that the child widths add up exactly to pw.
        for (DiskNode n : children) total += n.size;
        if (total <= 0) return;
        float cx = x;
        // The row position comes from depth and the root's top y, not from the parent bar.
        float py = y + depth * (rowH + barGapPx);
        int local = 0;
        for (DiskNode child : children) {
            float cw = (float) ((double) child.size / total * pw);
            int ti = topIndex >= 0 ? topIndex : local;
            // Bars narrower than 1.5 px are not emitted, but cx still advances so their siblings
            // keep their positions.
            if (cw >= 1.5f) out.add(new IcicleBar(child, cx, py, cw, rowH, depth, ti, false));
            if ("files".equals(filter) || !child.isDir || child.isGroup
                    || child.children.isEmpty() || cw < minBarWidth * 1.6f) { cx += cw; local++; continue; }
            if (depth + 1 < effDepth) {
                List<DiskNode> grandchildren = ("folders".equals(filter) && !searchRender)
                        ? child.filteredChildren("folders") : child.children;
                // Grandchildren share their parent bar's horizontal span and inherit its color
                // index.
                fillIcicleLevel(grandchildren, child, cx, cw, y, rowH, barGapPx, depth + 1, ti, effDepth,
                        filter, searchRender, minBarWidth, out);
            }
            cx += cw; local++;
        }
    }

    // ------------------------------------------------------------------ donut

    public static final class DonutSlice {
        public final DiskNode node;
        public final float startDeg;
        public final float sweepDeg;
        /**
         * pct is a percentage from 0 to 100, while the angles are in degrees.
         */
        public final float pct;
        public final int topIndex;
        public DonutSlice(DiskNode n, float s, float sw, float pct, int ti) {
            this.node = n; this.startDeg = s; this.sweepDeg = sw; this.pct = pct; this.topIndex = ti;
        }
    }

    /**
     * Computes donut slice geometry for the given childList.
     *
     * @param maxSlices  maximum number of individual slices before grouping into "Other"
     * @param minSlicePct minimum fractional size to keep as its own slice
     */
    public static List<DonutSlice> computeDonutSlices(List<DiskNode> childList, DiskNode rootDisplay,
                                                       int maxSlices, double minSlicePct) {
        long total = 0;
        List<DiskNode> sized = new ArrayList<>();
        for (DiskNode n : childList) if (n.size > 0) { sized.add(n); total += n.size; }
        List<DonutSlice> slices = new ArrayList<>();
        if (sized.isEmpty() || total <= 0) return slices;
        List<DiskNode> normal = new ArrayList<>(), grouped = new ArrayList<>();
        List<Integer> normalIdx = new ArrayList<>();
        for (int i = 0; i < sized.size(); i++) {
            DiskNode n = sized.get(i);
            double pct = (double) n.size / total;
            // The first three sized items are always kept, up to maxSlices. Later items need a
            // fraction of at least minSlicePct, which is compared against size/total in the 0 to 1
            // range, not a percentage. Selection is positional.
            if (normal.size() < maxSlices && (pct >= minSlicePct || normal.size() < 3)) { normal.add(n); normalIdx.add(i); }
            else grouped.add(n);
        }
        // For a single leftover, or the Other bucket, the color index is its position in the slice
        // list. Normal slices use their index among the sized items.
        if (grouped.size() == 1) { normal.add(grouped.get(0)); normalIdx.add(normal.size() - 1); }
        else if (grouped.size() > 1) {
            int files = 0, dirs = 0; long sz = 0;
            for (DiskNode n : grouped) {
                sz += n.size;
                if (n.isDir) { files += n.fileCount; dirs += n.dirCount + 1; } else files++;
            }
            String label = String.format(Locale.US, "Other (%,d items)", grouped.size());
            // Collapsed items become children of an "Other (N items)" node parented to
            // rootDisplay, with the same count rules as groupSmallNodes.
            normal.add(new DiskNode(label, rootDisplay != null ? rootDisplay.path : "", false, sz, files, dirs, 0L, "", "other", rootDisplay, true, grouped));
            normalIdx.add(normal.size() - 1);
        }
        // Starts at -90°, the top of the circle when 0° is three o'clock and sweeps run clockwise
        // as in canvas arc drawing. Every sized item lands in some slice, so the sweeps total 360.
        // Example: sizes 600, 300 and 100 give sweeps of 216, 108 and 36 starting at -90, 126 and
        // 234.
        float curDeg = -90f;
        for (int i = 0; i < normal.size(); i++) {
            DiskNode n = normal.get(i);
            float sweep = (float) ((double) n.size / total * 360.0);
            int ti = normalIdx.get(i);
            slices.add(new DonutSlice(n, curDeg, sweep, (float) ((double) n.size / total * 100.0), ti));
            curDeg += sweep;
        }
        return slices;
    }

    // ------------------------------------------------------------------ path helper

    public static String relativeParent(DiskNode node, DiskNode rootNode) {
        // Nodes without a parent get an empty label.
        if (node == null || node.parent == null) return "";
        String p = node.parent.path;
        if (rootNode == null) return p;
        // A direct child of the root shows the root's name instead of an empty relative path.
        if (p.equals(rootNode.path)) return rootNode.name;
        String rp = rootNode.path.endsWith(File.separator) ? rootNode.path : rootNode.path + File.separator;
        // Example: root "/sdcard" and parent "/sdcard/DCIM/Camera" give "DCIM/Camera". Paths
        // outside the root come back unchanged.
        if (p.startsWith(rp)) p = p.substring(rp.length());
        return p;
    }
}

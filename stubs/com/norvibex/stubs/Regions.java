// Stand-in helper shared by the AI vision stand-in (VisionServer) and the ML Kit subject
// segmentation stand-in: finds the connected regions whose colour differs from the border colour.
package com.norvibex.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Regions {
    public static final class Region {
        public final int id;
        public int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1, count;
        long sumR, sumG, sumB;
        Region(int id) { this.id = id; }
        public int width() { return maxX - minX + 1; }
        public int height() { return maxY - minY + 1; }
        public int meanColor() { return 0xFF000000 | (int) (sumR / count) << 16 | (int) (sumG / count) << 8 | (int) (sumB / count); }
    }

    /** Maximum per-channel difference that still counts as the border colour (JPEG noise). */
    private static final int TOLERANCE = 40;
    public final int width, height, background;
    /** Region id per pixel, -1 for background. */
    public final int[] label;
    /** Regions large enough to count, largest first. */
    public final List<Region> regions = new ArrayList<>();

    public Regions(int[] argb, int width, int height) {
        this.width = width;
        this.height = height;
        background = borderColor(argb, width, height);
        label = new int[argb.length];
        java.util.Arrays.fill(label, -1);
        int minCount = Math.max(16, argb.length / 200);
        int[] queue = new int[argb.length];
        int next = 0;
        for (int start = 0; start < argb.length; start++) {
            if (label[start] != -1 || !differs(argb[start], background)) continue;
            // Breadth-first flood fill over 4-connected differing pixels.
            Region region = new Region(next);
            int head = 0, tail = 0;
            queue[tail++] = start;
            label[start] = next;
            while (head < tail) {
                int p = queue[head++], x = p % width, y = p / width, c = argb[p];
                region.count++;
                region.minX = Math.min(region.minX, x); region.maxX = Math.max(region.maxX, x);
                region.minY = Math.min(region.minY, y); region.maxY = Math.max(region.maxY, y);
                region.sumR += c >> 16 & 0xFF; region.sumG += c >> 8 & 0xFF; region.sumB += c & 0xFF;
                int[] around = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
                for (int q : around) {
                    if (q >= 0 && label[q] == -1 && differs(argb[q], background)) { label[q] = next; queue[tail++] = q; }
                }
            }
            // Specks below the minimum size are marked with an id no region keeps.
            if (region.count >= minCount) regions.add(region);
            next++;
        }
        regions.sort((a, b) -> b.count - a.count);
    }

    public boolean touchesEdge(Region r) {
        return r.minX == 0 || r.minY == 0 || r.maxX == width - 1 || r.maxY == height - 1;
    }

    private static boolean differs(int a, int b) {
        return Math.abs((a >>> 24) - (b >>> 24)) > TOLERANCE || Math.abs((a >> 16 & 0xFF) - (b >> 16 & 0xFF)) > TOLERANCE
            || Math.abs((a >> 8 & 0xFF) - (b >> 8 & 0xFF)) > TOLERANCE || Math.abs((a & 0xFF) - (b & 0xFF)) > TOLERANCE;
    }

    /**
     * Most frequent colour along the top row and side columns (the bottom row is left out, since a
     * subject standing on the ground usually covers it), coarsely bucketed, averaged in its bucket.
     */
    private static int borderColor(int[] argb, int w, int h) {
        Map<Integer, long[]> buckets = new HashMap<>();
        long[] best = null;
        for (int i = 0; i < argb.length; i++) {
            int x = i % w, y = i / w;
            if (y != 0 && x != 0 && x != w - 1) continue;
            int c = argb[i];
            long[] b = buckets.computeIfAbsent(c >>> 4 & 0x0F0F0F0F, k -> new long[5]);
            b[0]++; b[1] += c >>> 24; b[2] += c >> 16 & 0xFF; b[3] += c >> 8 & 0xFF; b[4] += c & 0xFF;
            if (best == null || b[0] > best[0]) best = b;
        }
        if (best == null) return 0;
        return (int) (best[1] / best[0]) << 24 | (int) (best[2] / best[0]) << 16 | (int) (best[3] / best[0]) << 8 | (int) (best[4] / best[0]);
    }
}

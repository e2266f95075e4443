/*
 * Stand-in for se.datadosen.component.RiverLayout, a library no registry serves.
 * Written from the MailArchive callers: components flow left to right in rows, driven by
 * space-separated constraints: "br" starts a new row, "p" a new row after a larger gap,
 * "tab" moves to the next tab stop (aligned across all rows), "left" and "center" set the
 * row's alignment. No constraint continues the row.
 */
package se.datadosen.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out the visible components by rebuilding their rows from the string constraints on every
 * size or layout call. Each row is split into segments at its tabs, and the tab stops are shared
 * by all rows, each stop set past the widest preceding segment. Each component is then placed at
 * its preferred size, centred vertically within its row.
 */
public class RiverLayout implements LayoutManager2 {
    private static final int HGAP = 5;
    private static final int VGAP = 5;
    private static final int PARAGRAPH_GAP = 15;

    private final Map<Component, String> constraints = new HashMap<>();

    /** One row: its components split into segments at each tab, its gap above and alignment. */
    private static class Row {
        List<List<Component>> segments = new ArrayList<>();
        int gapAbove = 0;
        boolean center = false;
        int height = 0;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraint) {
        constraints.put(comp, constraint instanceof String ? (String) constraint : "");
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    private boolean has(Component comp, String word) {
        String c = constraints.getOrDefault(comp, "");
        // Only the words p, br, tab, center and left are tested in this stub, so constraints the
        // public RiverLayout accepts, such as hfill or right, have no effect here.
        for (String w : c.trim().split("\\s+")) {
            if (w.equals(word)) return true;
        }
        return false;
    }

    private List<Row> rows(Container parent) {
        List<Row> rows = new ArrayList<>();
        Row row = null;
        for (Component comp : parent.getComponents()) {
            if (!comp.isVisible()) continue;
            boolean paragraph = has(comp, "p");
            if (row == null || paragraph || has(comp, "br")) {
                row = new Row();
                if (!rows.isEmpty()) row.gapAbove = paragraph ? PARAGRAPH_GAP : VGAP;
                row.segments.add(new ArrayList<>());
                rows.add(row);
            }
            if (has(comp, "center")) row.center = true;
            if (has(comp, "left")) row.center = false;
            if (has(comp, "tab")) row.segments.add(new ArrayList<>());
            row.segments.get(row.segments.size() - 1).add(comp);
            row.height = Math.max(row.height, comp.getPreferredSize().height);
        }
        return rows;
    }

    private static int width(List<Component> segment) {
        int w = 0;
        for (Component comp : segment) {
            w += comp.getPreferredSize().width + HGAP;
        }
        return w;
    }

    /** Tab stop k is where segment k starts: past the widest segment k-1 of any row. */
    private static List<Integer> tabStops(List<Row> rows) {
        List<Integer> stops = new ArrayList<>();
        stops.add(0);
        for (int k = 1; ; k++) {
            int widest = -1;
            for (Row row : rows) {
                if (row.segments.size() > k) widest = Math.max(widest, width(row.segments.get(k - 1)));
            }
            if (widest < 0) return stops;
            stops.add(stops.get(k - 1) + widest);
        }
    }

    private Dimension size(Container parent) {
        synchronized (parent.getTreeLock()) {
            List<Row> rows = rows(parent);
            List<Integer> stops = tabStops(rows);
            int w = 0;
            int h = 0;
            for (Row row : rows) {
                int last = row.segments.size() - 1;
                w = Math.max(w, stops.get(last) + width(row.segments.get(last)));
                h += row.gapAbove + row.height;
            }
            Insets in = parent.getInsets();
            return new Dimension(w + HGAP + in.left + in.right, h + 2 * VGAP + in.top + in.bottom);
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            List<Row> rows = rows(parent);
            List<Integer> stops = tabStops(rows);
            Insets in = parent.getInsets();
            int y = in.top + VGAP;
            for (Row row : rows) {
                y += row.gapAbove;
                int last = row.segments.size() - 1;
                int rowWidth = stops.get(last) + width(row.segments.get(last));
                int x0 = in.left + HGAP;
                if (row.center) {
                    x0 = Math.max(x0, (parent.getWidth() - rowWidth) / 2);
                }
                for (int k = 0; k <= last; k++) {
                    int x = x0 + stops.get(k);
                    for (Component comp : row.segments.get(k)) {
                        Dimension d = comp.getPreferredSize();
                        comp.setBounds(x, y + (row.height - d.height) / 2, d.width, d.height);
                        x += d.width + HGAP;
                    }
                }
                y += row.height;
            }
        }
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
}

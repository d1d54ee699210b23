package com.fentavik.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed polygon in a plane, for hit tests: the last vertex joins the first.
 */
public class Polygon {

    public static class PolygonPoint {
        public final float x;
        public final float y;

        public PolygonPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class Builder {
        protected final List<PolygonPoint> _vertices = new ArrayList<PolygonPoint>();

        public Builder addVertex(PolygonPoint point) {
            _vertices.add(point);
            return this;
        }

        public Polygon build() {
            return new Polygon(_vertices);
        }
    }

    public static Builder Builder() {
        return new Builder();
    }

    protected final List<PolygonPoint> _vertices;

    protected Polygon(List<PolygonPoint> vertices) {
        _vertices = new ArrayList<PolygonPoint>(vertices);
    }

    /**
     * Even-odd rule: counts the edges crossed by a ray from the point to the right. With fewer
     * than three vertices nothing is inside.
     */
    public boolean contains(PolygonPoint point) {
        final int count = _vertices.size();
        if (count < 3) return false;

        boolean inside = false;
        for (int i = 0, j = count - 1; i < count; j = i++) {
            final PolygonPoint a = _vertices.get(i);
            final PolygonPoint b = _vertices.get(j);
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }
}

package udk.android.visangviewer.view.annotation.draw;

import android.graphics.RectF;

import java.io.Serializable;

public class Segment implements Serializable {
    private static final long serialVersionUID = -4601413384706247348L;

    float startX;
    float startY;
    float stopX;
    float stopY;

    public Segment(float startX, float startY, float stopX, float stopY) {
        super();
        this.startX = startX;
        this.startY = startY;
        this.stopX = stopX;
        this.stopY = stopY;
    }

    /**
     * 주어진 선분과 교차하는지 여부 반환<br>
     * 주어진 두 선분은 진행 방향의 순서(시작 -> 끝)가 명확해야함
     *
     * @param target 대상 선분
     * @return 교차 여부 반환
     */
    public boolean isIntersect(Segment target) {
        // u is the position along this segment and v the position along target, both 0..1
        // inclusive, so touching at an endpoint counts as crossing.
        float d, u1, u2;
        double u, v;

        float targetStartX = target.startX;
        float targetStartY = target.startY;
        float targetStopX = target.stopX;
        float targetStopY = target.stopY;

        // d가 0일경우 두 line은 평행
        d = (targetStopY - targetStartY) * (stopX - startX) - (targetStopX - targetStartX) * (stopY - startY);

        // check parallel
        if (d == 0) {
            // Collinear, overlapping segments also give d == 0 and so report no intersection.
            return false;
        } else {
            u1 = (targetStopX - targetStartX) * (startY - targetStartY) - (targetStopY - targetStartY) * (startX - targetStartX);
            u2 = (stopX - startX) * (startY - targetStartY) - (stopY - startY) * (startX - targetStartX);

            u = u1 / d;
            v = u2 / d;
            if (u < 0 || u > 1 || v < 0 || v > 1) {
                return false;
            }

            // 현재 선분들은 직선으로 구성된것임을 감안하면 이렇게 판별하여도 문제 없음
            return (u1 != 0 || u2 != 0);
        }
    }

    /**
     * 주어진 사각형 영역(Rectangle)의 선분과 교차하는지 여부 반환
     */
    public boolean isIntersect(RectF target) {
        // target must not be null. A segment lying wholly inside the rectangle touches no edge and
        // returns false.
        boolean hasIntersect = false;

        Segment[] segs = toLines(target);

        for (Segment seg : segs) {
            if (this.isIntersect(seg)) {
                hasIntersect = true;
                break;
            }
        }

        return hasIntersect;
    }

    /**
     * 주어진 사각형의 네 변에 해당하는 선분배열 반환
     *
     * @return 선분배열
     */
    private Segment[] toLines(RectF rect) {
        if (rect == null) {
            return null;
        }

        Segment[] result = new Segment[4];

        float left = rect.left;
        float top = rect.top;
        float right = rect.right;
        float bottom = rect.bottom;

        Segment vert1 = new Segment(left, top, right, top);
        Segment vert2 = new Segment(right, top, right, bottom);
        Segment vert3 = new Segment(left, bottom, right, bottom);
        Segment vert4 = new Segment(left, top, left, bottom);

        result[0] = vert1;
        result[1] = vert2;
        result[2] = vert3;
        result[3] = vert4;

        return result;
    }
}

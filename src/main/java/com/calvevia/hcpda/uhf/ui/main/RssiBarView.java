/*
 * Draws a vertical gauge bar whose fill height and colour follow a percentage. setPercent clamps
 * the target to 0 to 100 and schedules a frame. Each onDraw moves displayPercent 30 % of the way
 * toward targetPercent and keeps scheduling frames until the two match. The same RectF and hsv
 * array are reused every frame.
 */
package com.calvevia.hcpda.uhf.ui.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RssiBarView extends View {

    private float targetPercent = 0f;      // 目标高度（无数据时为0）
    private float displayPercent = 0f;     // 当前显示高度（用于动画）
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);  // 画淡背景轨道
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);   // 画刻度线
    private final RectF rectF = new RectF();

    // 颜色渐变：红(0%) -> 黄(50%) -> 绿(100%)
    private final float[] hsv = {0f, 0.85f, 0.9f};  // HSV 颜色缓存，避免每帧分配

    public RssiBarView(Context context) {
        this(context, null);
    }

    public RssiBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 背景轨道颜色（浅灰）
        trackPaint.setColor(0xFFEEEEEE);
        // 刻度线颜色
        tickPaint.setColor(0xFFBDBDBD);
        tickPaint.setStrokeWidth(2f);
    }

    /**
     * 设置当前要显示的百分比（0~100）
     */
    public void setPercent(float percent) {
        if (percent < 0) percent = 0;
        if (percent > 100) percent = 100;
        this.targetPercent = percent;
        postInvalidateOnAnimation();  // 触发动画绘制
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 平滑动画
        displayPercent += (targetPercent - displayPercent) * 0.3f;  // 插值系数，越大越快
        // Without this snap the 30 % step would approach the target forever. From 0 toward 100 it
        // goes 30, 51, 65.7 and so on, then jumps to 100 once within 0.5.
        if (Math.abs(targetPercent - displayPercent) < 0.5f) {
            displayPercent = targetPercent;
        }

        int w = getWidth();
        int h = getHeight();
        // Returning here skips the repost below, so a view with no size schedules no further
        // frames from this call.
        if (w <= 0 || h <= 0) return;

        float barWidth = w * 0.42f;          // 42% 宽，两边留白
        float left = (w - barWidth) / 2f;
        float right = left + barWidth;
        float top = h * 0.04f;
        float bottom = h * 0.96f;
        float radius = barWidth * 0.12f;

        // 1. 画背景轨道（淡灰）
        rectF.set(left, top, right, bottom);
        canvas.drawRoundRect(rectF, radius, radius, trackPaint);

        // 2. 画左右刻度线（每侧 4 根）
        for (int i = 1; i < 5; i++) {
            // The ticks sit at 20, 40, 60 and 80 % of the track height.
            float y = bottom - (bottom - top) * i / 5f;
            canvas.drawLine(left - w * 0.06f, y, left, y, tickPaint);
            canvas.drawLine(right, y, right + w * 0.06f, y, tickPaint);
        }

        // 3. 画动态颜色填充条
        if (displayPercent > 0.5f) {
            // HSV：0°(红) -> 60°(黄) -> 120°(绿)
            hsv[0] = displayPercent * 120 / 100f;   // 色相
            hsv[1] = 0.45f + displayPercent * 0.5f / 100f;  // 饱和度 45%→95%
            // At 50 % the hue is 60 and the saturation 0.70. Fills at or below 0.5 % are not drawn
            // at all.
            barPaint.setColor(Color.HSVToColor(hsv));

            // The fill keeps the track's corner radius and grows upward from the bottom edge.
            float barTop = bottom - (bottom - top) * displayPercent / 100f;
            rectF.set(left, barTop, right, bottom);
            canvas.drawRoundRect(rectF, radius, radius, barPaint);
        }

        // 4. 继续动画（如果还没到目标）
        if (displayPercent != targetPercent) {
            postInvalidateOnAnimation();
        }
    }
}

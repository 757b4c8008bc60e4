/*
 * Shows a splash screen built entirely in code for SPLASH_MS (1600 ms), then starts MainActivity
 * and finishes. onCreate builds the view tree, passes the animated views to play(), runs a
 * blocking H5Updater.check() with no callback on a new thread, and posts the switch to
 * MainActivity on the main looper. All animations are independent ObjectAnimators offset by start
 * delays. The bar ends at 1550 ms, but the third ring runs until 1940 ms, after the switch.
 * Nothing cancels the animators or the posted switch.
 */
package com.lanbenia.user;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SplashActivity extends Activity {
    /**
     * Same green as the error page in MainActivity.
     */
    private static final int BRAND = 0xFF0E9F6E;
    private static final long SPLASH_MS = 1600;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BRAND);
        // Clipping is off on root, content and logoWrap so rings scaled to 2.85× (130dp × 2.85 ≈
        // 370dp) can draw beyond the 130dp logo box.
        root.setClipChildren(false);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setClipChildren(false);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        content.setLayoutParams(contentParams);

        FrameLayout logoWrap = new FrameLayout(this);
        logoWrap.setClipChildren(false);
        LinearLayout.LayoutParams logoWrapParams = new LinearLayout.LayoutParams((int) dp(130), (int) dp(130));
        logoWrap.setLayoutParams(logoWrapParams);

        View[] rings = new View[3];
        for (int i = 0; i < rings.length; i++) {
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(Color.TRANSPARENT);
            // The stroke is at least 1px, so on low-density screens where 1.5dp rounds down to 0
            // the ring still shows.
            ring.setStroke(Math.max(1, (int) dp(1.5f)), Color.argb(165, 255, 255, 255));
            View ringView = new View(this);
            ringView.setBackground(ring);
            FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams((int) dp(130), (int) dp(130), Gravity.CENTER);
            ringView.setLayoutParams(rp);
            // These starting values match the ring animator's first keyframes, so nothing jumps
            // when it starts.
            ringView.setScaleX(0.32f);
            ringView.setScaleY(0.32f);
            ringView.setAlpha(0f);
            rings[i] = ringView;
            logoWrap.addView(ringView);
        }

        DropView drop = new DropView(this);
        FrameLayout.LayoutParams dropParams = new FrameLayout.LayoutParams((int) dp(34), (int) dp(40), Gravity.CENTER);
        drop.setLayoutParams(dropParams);
        // Starts 150dp above its resting place, hidden, which matches where dropFall and dropFade
        // begin.
        drop.setTranslationY(-dp(150));
        drop.setAlpha(0f);
        logoWrap.addView(drop);
        content.addView(logoWrap);

        TextView title = brandText("艾琳健康", 27f, 0.12f, Color.WHITE, 20);
        content.addView(title);

        TextView subtitle = brandText("生态链平台", 13f, 0.28f, Color.argb(205, 255, 255, 255), 9);
        content.addView(subtitle);

        root.addView(content);

        int progressWidth = (int) dp(96);
        // At least 2px tall, so the bar stays visible when 2dp truncates lower.
        int progressHeight = Math.max(2, (int) dp(2));
        GradientDrawable progressBg = new GradientDrawable();
        progressBg.setShape(GradientDrawable.RECTANGLE);
        progressBg.setCornerRadius(dp(2));
        progressBg.setColor(Color.argb(56, 255, 255, 255));
        FrameLayout progressWrap = new FrameLayout(this);
        progressWrap.setBackground(progressBg);
        FrameLayout.LayoutParams pwParams = new FrameLayout.LayoutParams(progressWidth, progressHeight, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        pwParams.bottomMargin = (int) dp(38);
        progressWrap.setLayoutParams(pwParams);

        GradientDrawable progressFill = new GradientDrawable();
        progressFill.setShape(GradientDrawable.RECTANGLE);
        progressFill.setCornerRadius(dp(2));
        progressFill.setColor(Color.argb(230, 255, 255, 255));
        View fill = new View(this);
        fill.setBackground(progressFill);
        FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(progressWidth, progressHeight, Gravity.LEFT);
        fill.setLayoutParams(fillParams);
        // The pivot sits on the left edge, so scaleX grows the fill rightward. At 0.06 it shows
        // about 96 × 0.06 ≈ 5.8dp.
        fill.setPivotX(0f);
        fill.setScaleX(0.06f);
        progressWrap.addView(fill);
        root.addView(progressWrap);

        setContentView(root);
        play(drop, rings, title, subtitle, fill);
        // 后台提前检查热更新
        try { final H5Updater up = new H5Updater(getApplicationContext(), MainActivity.BASE_URL, MainActivity.APP_KEY, MainActivity.APP_VERSION_CODE, null);
            // Runs the update check on a plain thread while the animation plays. Any failure while
            // creating the updater is swallowed.
            new Thread(new Runnable() { @Override public void run() { up.check(); } }).start();
        } catch (Throwable ignored) {}
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // Finishing removes the splash from the back stack, so Back in MainActivity does
                // not return here.
                finish();
            }
        }, SPLASH_MS);
    }



    /**
     * The left padding equals one letter-spacing gap in pixels (e.g. sp(27) × 0.12 ≈ 3.2sp). It
     * balances the extra spacing so the text stays centered.
     */
    private TextView brandText(String text, float sp, float spacing, int color, int topDp) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setLetterSpacing(spacing);
        t.setGravity(Gravity.CENTER);
        t.setPadding((int) (sp(sp) * spacing), 0, 0, 0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = (int) dp(topDp);
        t.setLayoutParams(p);
        // Starts hidden and 20dp low, which matches the start values used by rise().
        t.setAlpha(0f);
        t.setTranslationY(dp(20));
        return t;
    }

    /**
     * Timeline in ms: the drop fades in over 0–140 and falls over 0–440. It squashes over 430–550
     * and springs back over 550–850. Rings start at 400, 620 and 840 and run 1100 each. The title
     * rises over 640–1060, the subtitle over 800–1220, and the bar grows over 150–1550.
     */
    private void play(View drop, View[] rings, View title, View subtitle, View fill) {
        ObjectAnimator dropFade = ObjectAnimator.ofFloat(drop, "alpha", 0f, 1f);
        dropFade.setDuration(140);

        ObjectAnimator dropFall = ObjectAnimator.ofFloat(drop, "translationY", -dp(150), 0f);
        dropFall.setDuration(440);
        dropFall.setInterpolator(new AccelerateInterpolator(1.7f));

        ObjectAnimator dropSquash = ObjectAnimator.ofPropertyValuesHolder(drop,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 1.18f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0.82f));
        // Starting at 430 overlaps the last 10 ms of the fall, so the squash begins just before
        // landing.
        dropSquash.setStartDelay(430);
        dropSquash.setDuration(120);

        // Reverses the squash values exactly. The overshoot lets the scale pass 1 briefly before
        // settling.
        ObjectAnimator dropBounce = ObjectAnimator.ofPropertyValuesHolder(drop,
                PropertyValuesHolder.ofFloat("scaleX", 1.18f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0.82f, 1f));
        dropBounce.setStartDelay(550);
        dropBounce.setDuration(300);
        dropBounce.setInterpolator(new OvershootInterpolator(1.5f));

        dropFade.start();
        dropFall.start();
        dropSquash.start();
        dropBounce.start();

        for (int i = 0; i < rings.length; i++) {
            // Alpha climbs to 0.6 by 7% of the duration (77 of 1100 ms), then fades to 0 as the
            // ring grows.
            PropertyValuesHolder alpha = PropertyValuesHolder.ofKeyframe("alpha",
                    Keyframe.ofFloat(0f, 0f),
                    Keyframe.ofFloat(0.07f, 0.60f),
                    Keyframe.ofFloat(1f, 0f));
            PropertyValuesHolder sx = PropertyValuesHolder.ofFloat("scaleX", 0.32f, 2.85f);
            PropertyValuesHolder sy = PropertyValuesHolder.ofFloat("scaleY", 0.32f, 2.85f);
            ObjectAnimator ring = ObjectAnimator.ofPropertyValuesHolder(rings[i], alpha, sx, sy);
            // The long literal keeps the delay arithmetic in long. Each ring starts 220 ms after
            // the previous one.
            ring.setStartDelay(400 + i * 220L);
            ring.setDuration(1100);
            ring.setInterpolator(easeOut());
            ring.start();
        }

        rise(title, 640);
        rise(subtitle, 800);
        // The bar stops at 92% of its width rather than filling completely.
        ObjectAnimator barMove = ObjectAnimator.ofFloat(fill, "scaleX", 0.06f, 0.92f);
        barMove.setStartDelay(150);
        barMove.setDuration(1400);
        barMove.setInterpolator(easeOut());
        barMove.start();
    }

    private void rise(View view, long delay) {
        ObjectAnimator fade = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("alpha", 0f, 1f),
                PropertyValuesHolder.ofFloat("translationY", dp(20), 0f));
        fade.setStartDelay(delay);
        fade.setDuration(420);
        fade.setInterpolator(easeOut());
        fade.start();
    }

    private Interpolator easeOut() {
        // A cubic Bézier ease-out. A new instance is made for each animator.
        return new PathInterpolator(0.15f, 0.60f, 0.35f, 1.00f);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    private static class DropView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF oval = new RectF();

        DropView(Context context) {
            super(context);
            paint.setColor(Color.argb(242, 255, 255, 255));
            paint.setStyle(Paint.Style.FILL);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            // Skips drawing before layout gives the view a size.
            if (w <= 0 || h <= 0) return;
            float cx = w * 0.5f;
            // For the 34dp × 40dp view, r ≈ 15.6dp and cy ≈ 24.4dp, so the circle's bottom touches
            // the view's bottom edge.
            float r = w * 0.46f;
            float cy = h - r;
            path.reset();
            path.moveTo(cx, 0);
            // Curves from the tip at top center down to the circle's leftmost point.
            path.quadTo(cx - r * 0.52f, h * 0.40f, cx - r, cy);
            oval.set(cx - r, cy - r, cx + r, cy + r);
            // Starting at 180° with a −180° sweep traces the bottom half of the circle, from its
            // left point to its right point.
            path.arcTo(oval, 180f, -180f);
            // Mirrors the first curve back up to the tip.
            path.quadTo(cx + r * 0.52f, h * 0.40f, cx, 0);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}

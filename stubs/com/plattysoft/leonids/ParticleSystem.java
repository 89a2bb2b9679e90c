// Stand-in for the Leonids ParticleSystem: a small working replacement for what
// Constants.createEmitterArray and MutualMatchDialogFragment call. Each particle is an ImageView
// of the given drawable added to the parent view group; it leaves the emitter point at a random
// speed (pixels per millisecond) and angle (degrees, 0 to the right, 90 down) within the set
// ranges and is removed once its time to live has passed. A main-thread Handler moves them.
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ParticleSystem {

    private static final long FRAME_MILLIS = 33;

    private final Activity activity;
    private final int maxParticles;
    private final int drawableResId;
    private final long timeToLive;
    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Particle> particles = new ArrayList<>();

    private ViewGroup parent;
    private float speedMin;
    private float speedMax;
    private int angleMin;
    private int angleMax;
    private long startTime;

    private int emitterX;
    private int emitterY;
    private int particlesPerSecond;
    /** Milliseconds since emission began, counting the start time. */
    private long elapsed;
    private long emittedCount;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            advance(elapsed + FRAME_MILLIS);
            handler.postDelayed(this, FRAME_MILLIS);
        }
    };

    private static class Particle {
        ImageView view;
        long birth;
        float speedX;
        float speedY;
        float halfWidth;
        float halfHeight;
    }

    public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableResId = drawableRedId;
        this.timeToLive = timeToLive;
    }

    public void setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        this.angleMin = minAngle;
        this.angleMax = maxAngle;
    }

    public void setParentViewGroup(ViewGroup viewGroup) {
        parent = viewGroup;
    }

    /** Emission starts as if it had already run for this many milliseconds. */
    public void setStartTime(long time) {
        startTime = time;
    }

    /** Emits from (x, y) in the parent's coordinates until cancelled. */
    public void emit(int emitterX, int emitterY, int particlesPerSecond) {
        this.emitterX = emitterX;
        this.emitterY = emitterY;
        this.particlesPerSecond = particlesPerSecond;
        handler.removeCallbacks(frame);
        elapsed = 0;
        emittedCount = 0;
        advance(startTime);
        handler.postDelayed(frame, FRAME_MILLIS);
    }

    /** Stops emitting and removes every particle. */
    public void cancel() {
        handler.removeCallbacks(frame);
        for (Particle particle : particles) {
            parent.removeView(particle.view);
        }
        particles.clear();
    }

    private void advance(long time) {
        elapsed = time;
        // Particles due by now are born at even steps; those already past their life are skipped.
        for (long due = elapsed * particlesPerSecond / 1000; emittedCount < due; emittedCount++) {
            long birth = emittedCount * 1000 / particlesPerSecond;
            if (elapsed - birth < timeToLive && particles.size() < maxParticles) {
                particles.add(newParticle(birth));
            }
        }
        Iterator<Particle> iterator = particles.iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            long age = elapsed - particle.birth;
            if (age >= timeToLive) {
                parent.removeView(particle.view);
                iterator.remove();
            } else {
                particle.view.setTranslationX(emitterX + particle.speedX * age - particle.halfWidth);
                particle.view.setTranslationY(emitterY + particle.speedY * age - particle.halfHeight);
            }
        }
    }

    private Particle newParticle(long birth) {
        Particle particle = new Particle();
        particle.view = new ImageView(activity);
        particle.view.setImageResource(drawableResId);
        Drawable drawable = particle.view.getDrawable();
        particle.halfWidth = Math.max(0, drawable.getIntrinsicWidth()) / 2f;
        particle.halfHeight = Math.max(0, drawable.getIntrinsicHeight()) / 2f;
        particle.birth = birth;
        float speed = speedMin + random.nextFloat() * (speedMax - speedMin);
        double angle = Math.toRadians(angleMin + random.nextInt(angleMax - angleMin + 1));
        particle.speedX = (float) (speed * Math.cos(angle));
        particle.speedY = (float) (speed * Math.sin(angle));
        parent.addView(particle.view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return particle;
    }
}

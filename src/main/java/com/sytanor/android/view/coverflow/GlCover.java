/*
 * Models one cover as a textured rectangle that turns about the Y axis toward a target angle, with
 * an optional badge quad drawn over it. setDestAngle records the target, start time and duration.
 * Each later draw call advances the current angle by a time-based step, applies depth, a side
 * offset and an edge-pivoted rotation, and draws the cover and badge. It then reverses those
 * transforms in the opposite order, so the GL matrix goes back to where the caller left it.
 * Texture ids come from setTexture and are only bound here, never created.
 */
package com.sytanor.android.view.coverflow;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Model obrazka - wszystko co potrzebne do wyświetlenia obrazka
 */
public class GlCover {

    public static final String TAG = "GlCover";

    public static final float ASPECT = 1.4f;

    public static final float WIDTH = 2.0f;

    public static final float HEIGHT = WIDTH * ASPECT;

    /**
     * Degrees of the fully turned side position; angle and destAngle start at −ANGLE, and the
     * depth in draw is scaled by it.
     */
    public static final int ANGLE = 80;

    private static float vertices[] = new float[]{
            -1.0f, -1.0f * ASPECT, 0.0f,
            -1.0f, 1.0f * ASPECT, 0.0f,
            1.0f, -1.0f * ASPECT, 0.0f,
            1.0f, 1.0f * ASPECT, 0.0f
    };

    /**
     * Smaller quad in the negative-x, positive-y corner of the cover, at z 0.01 so it sits just in
     * front of the cover plane.
     */
    private static float[] badgeVertices = new float[]{
            -0.92f, 0.78f, 0.01f,
            -0.92f, 1.3199999f, 0.01f,
            -0.38f, 0.78f, 0.01f,
            -0.38f, 1.3199999f, 0.01f
    };

    /**
     * Aktualna bitmapa z okładką
     */
    private Bitmap bitmap = null;

    /**
     * Id tekstur (okładka i plakietka)
     */
    private int textures[] = new int[2];

    /**
     * Lista wierzchołków tekstury
     */
    private FloatBuffer textureBuffer;

    private FloatBuffer vertexBuffer;


    /**
     * v runs opposite to vertex y: the bottom vertices sample v 1 and the top vertices v 0.
     */
    private float texture[] = new float[]{
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
    };

    private float badge[] = new float[]{
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
    };



    private FloatBuffer badgeVertexBuffer;

    private FloatBuffer badgeTextureBuffer;

    /**
     * Kąt do jakiego obrazek ma się obrócić (tylko oś Y)
     */
    private int destAngle = - ANGLE;

    /**
     * Aktualny kąt obrazka
     */
    private float angle = -ANGLE;

    /**
     * Czas trwania animacji zmiany kąta obrazka
     */
    private int duration = 666;

    /**
     * Czas rozpoczęcia animacji
     */
    private long animationStartTimestamp = -1;

    /**
     * Określa czy obrazek będący w ruchu musi zostać przyspieszony.
     */
    private boolean fastForward;


    /**
     * Copies each static float array into a direct, native-order buffer (4 bytes per float), as
     * the GL pointer calls need, and rewinds it to 0 so drawing starts at the first vertex.
     */
    public GlCover() {
        // wierzchołki
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        vbb = ByteBuffer.allocateDirect(badgeVertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        badgeVertexBuffer = vbb.asFloatBuffer();
        badgeVertexBuffer.put(badgeVertices);
        badgeVertexBuffer.position(0);

        // tekstury
        vbb = ByteBuffer.allocateDirect(texture.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        textureBuffer = vbb.asFloatBuffer();
        textureBuffer.put(texture);
        textureBuffer.position(0);

        vbb = ByteBuffer.allocateDirect(badge.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        badgeTextureBuffer = vbb.asFloatBuffer();
        badgeTextureBuffer.put(badge);
        badgeTextureBuffer.position(0);
    }

    public void draw(GL10 gl) {

        float addAngle = calculateStep();

        if (destAngle > angle) {
            angle += addAngle;
            // Snapping makes angle equal the int target exactly, which is what
            // isAnimationInProgress tests, and clears the start time.
            if (angle >= destAngle) {
                angle = destAngle;
                animationStartTimestamp = -1;
            }
        } else if (destAngle < angle) {
            angle -= addAngle;
            if (angle <= destAngle) {
                angle = destAngle;
                animationStartTimestamp = -1;
            }
        }

        // Brings the cover forward as it turns to face front: 0.2 at angle 0, 0.1 at ±40, 0 at
        // ±80. In fast-forward the sign flips and the value grows fivefold, so at angle 0 the
        // cover moves back by 1.0.
        float depth = 0.2f * (1.0f - Math.abs(angle / ANGLE));
        if (fastForward) {
            depth = -5 * depth;
        }

        float minDepth = 0;
        float maxDepth = 30f;

        // |angle| clamped to 0..30 and divided by 128 gives a sideways shift of up to 0.234. At
        // angle 80 the offset is −0.234, applied to the left for positive angles and to the right
        // otherwise.
        float depth2 = Math.abs(angle) - minDepth;
        depth2 = Math.max(0, Math.min(depth2, maxDepth));

        float offset = -depth2 / 128;

        // przesunięcie w głąb i w bok zależnie od kąta
        gl.glTranslatef(0f, 0f, depth);
        if (angle > 0) {
            gl.glTranslatef(offset, 0f, 0f);
        } else {
            gl.glTranslatef(-offset, 0f, 0f);
        }

        // obrót wokół brzegu okładki
        if (angle > 0) {
            // Translate, rotate, then translate back, so the rotation pivots on an edge: x −1
            // stays fixed for positive angles and x +1 for negative ones.
            gl.glTranslatef(-1.0f, 0f, 0f);
        } else if (angle < 0) {
            gl.glTranslatef(1.0f, 0f, 0f);
        }

        gl.glRotatef(angle, 0.0f, 1.0f, 0.0f);

        if (angle > 0) {
            gl.glTranslatef(1.0f, 0f, 0f);
        } else if (angle < 0) {
            gl.glTranslatef(-1.0f, 0f, 0f);
        }

        // wiąże kształty za pomocą bufora wierzchołków
        // i tekstury za pomocą odpowiednich tablic współrzędnych tekstur
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glFrontFace(GL10.GL_CW);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);

        if (textures[1] > 0) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[1]);

            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            gl.glFrontFace(GL10.GL_CW);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, badgeVertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, badgeTextureBuffer);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, badgeVertices.length / 3);
        }

        // Inverse of the pivot sequence above; without it the next cover drawn would inherit this
        // cover's rotation and shifts.
        if (angle > 0) {
            gl.glTranslatef(-1.0f, 0f, 0f);
        } else if (angle < 0) {
            gl.glTranslatef(1.0f, 0f, 0f);
        }

        // cofamy rotację
        gl.glRotatef(- angle, 0.0f, 1.0f, 0.0f);

        if (angle > 0) {
            gl.glTranslatef(1.0f, 0f, 0f);
        } else if (angle < 0) {
            gl.glTranslatef(-1.0f, 0f, 0f);
        }

        // i cofamy przesunięcie o tę samą odległość
        if (angle > 0) {
            gl.glTranslatef(-offset, 0f, 0f);
        } else {
            gl.glTranslatef(offset, 0f, 0f);
        }
        gl.glTranslatef(0f, 0f, - depth);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Moves a share of the remaining distance, and that share grows with the time since the start.
     * With 80° left, 333 ms into a 666 ms run, the step is 80·0.5·0.7 = 28. Capping dt keeps the
     * share at or below 0.7, and the 0.1 floor stops small remainders from stalling short of the
     * target.
     */
    private float calculateStep() {
        float step = 0f;
        if (isAnimationInProgress()) {
            float ad = Math.abs(destAngle - angle);
            float factor = 0.7f;
            long dt = getDt();
            float v = ad * dt / duration;
            v *= factor;
            step = Math.max(0.1f, v);
        }
        return step;
    }

    private boolean isAnimationInProgress() {
        return destAngle != angle;
    }

    private long getDt() {
        long dt = SystemClock.uptimeMillis() - animationStartTimestamp;
        if (dt > duration) {
            dt = duration;
        }
        return dt;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * A badge id of zero or less is stored as 0, which draw treats as no badge.
     */
    public void setTexture(int textureId, int badgeId) {
        textures[0] = textureId;
        textures[1] = badgeId <= 0 ? 0 : badgeId;
    }

    /**
     * Returns the live array, so writes by the caller change what draw binds.
     */
    public int[] getTextures() {
        return textures;
    }

    public int getDestAngle() {
        return destAngle;
    }

    /**
     * Ustawia docelowy kąt obrazka
     * @param destAngle nowy kąt
     * @param duration czas trwania zmiany kąta
     * @param fastForward określa czy poruszający się obrazek musi zostać przyspieszony
     */
    public void setDestAngle(int destAngle, int duration, boolean fastForward) {
        // The clock restarts only on a new target, so repeating the same target does not reset a
        // run in progress.
        if (destAngle != this.destAngle) {
            animationStartTimestamp = SystemClock.uptimeMillis();
            this.duration = duration;
        }

        // fastForward changes only within 15° of a side position (|angle| over 65), or at rest
        // when the request is false. For example, at angle −30 while moving with fast-forward on,
        // the new flag is ignored.
        if (ANGLE - Math.abs(this.angle) < 15 || !fastForward && this.angle == this.destAngle) {
            this.fastForward = fastForward;
        }
        this.destAngle = destAngle;
    }
}

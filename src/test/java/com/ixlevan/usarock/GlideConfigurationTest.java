/*
 * Decodes an 8×8 opaque JPEG, built in memory, through Glide's bitmap pipeline and checks that the
 * resulting Bitmap is ARGB_8888. The anonymous SimpleTarget stores either the bitmap or the
 * failure in an atomic reference. ServiceWork.await polls until one of them is set, so the asserts
 * run only after the asynchronous load has ended.
 */
package com.ixlevan.usarock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * Glide finds GlideConfiguration through the manifest meta-data and decodes with its format: a
 * build that drops the meta-data or the module leaves Glide 3.7.0 on its default, which decodes
 * an image without alpha as RGB_565.
 */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideDecodesAnOpaqueJpegAsArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // ImageIO writes the JPEG into memory, so no file or resource is needed, and TYPE_INT_RGB
        // gives it no alpha channel.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The references carry the outcome out of the anonymous target, whose code can only reach
        // final locals.
        final AtomicReference<Bitmap> decoded = new AtomicReference<Bitmap>();
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();

        Glide.with(context).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                decoded.set(resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // A null exception is replaced so that failure becomes non-null and the wait
                // condition still ends.
                failure.set(e != null ? e : new Exception("load failed"));
            }
        });

        ServiceWork.await("Glide's decode", () -> decoded.get() != null || failure.get() != null);
        assertNull(failure.get());
        assertEquals(Bitmap.Config.ARGB_8888, decoded.get().getConfig());
    }
}

/*
 * Checks three UI pieces under Robolectric with native graphics. AspectRatioImageView in the audio
 * layout must size itself from its drawable and its root, and DetachingRecyclerView must drop its
 * adapter once removed from the window. Glide, configured by the app's module, must decode an
 * opaque image as ARGB_8888. Each test builds its own views or files, so the tests share no state.
 */
package com.draderen.onedirectiondailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsAndGlideTest {

    /**
     * Spec that offers the view exactly size pixels.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /**
     * Inflated with no parent; the root's LayoutParams carry the height that the header's cap is
     * taken from. A 600x300 gradient gives the header a 2:1 drawable without loading an image.
     */
    private AspectRatioImageView inflateHeader(int rootHeight) {
        Context context = RuntimeEnvironment.getApplication();
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.activity_audio, null);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rootHeight));
        AspectRatioImageView header = root.findViewById(R.id.header);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(600, 300);
        header.setImageDrawable(drawable);
        return header;
    }

    @Test
    public void aspectRatioImageViewFitsDrawableAndTargetCapsIt() {
        // The layout's header adjusts both ways; its target (the root) allows 0.4 of its height.
        AspectRatioImageView header = inflateHeader(1000);
        // 300 wide gives 150 high at 2:1; neither the offered 200 nor the cap of 0.4 x 1000 = 400
        // is reached.
        header.measure(exactly(300), exactly(200));
        assertEquals(300, header.getMeasuredWidth());
        assertEquals(150, header.getMeasuredHeight());

        // A 250 px root caps the height at 100, so the 2:1 drawable gives 200x100.
        header = inflateHeader(250);
        header.measure(exactly(300), exactly(200));
        assertEquals(200, header.getMeasuredWidth());
        assertEquals(100, header.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is placed inside a started activity's window, so adding it attaches it and
        // removing it detaches it.
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // An empty anonymous subclass, as RecyclerView.ViewHolder is abstract.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        content.addView(list);
        assertNotNull(list.getAdapter());
        // removeView detaches the list, which is when the adapter is expected to go.
        content.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesWithTheModulesFormat() throws Exception {
        // An opaque image: Glide 3 would decode it as RGB_565 without GlideConfiguration.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "opaque.png");
        // TYPE_INT_RGB has no alpha channel, so the 8x8 PNG is opaque.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        Context context = RuntimeEnvironment.getApplication();
        Future<Bitmap> bitmap = Glide.with(context).load(file).asBitmap().into(8, 8);
        // Glide's future must not be waited on from the main thread, so get runs on a new thread
        // while this one idles the main looper, where Glide posts its work.
        FutureTask<Bitmap> waiter = new FutureTask<>(bitmap::get);
        new Thread(waiter).start();
        // Loops until get has finished; an exception thrown there is rethrown, wrapped, by
        // waiter.get below.
        while (!waiter.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Bitmap.Config.ARGB_8888, waiter.get().getConfig());
    }
}

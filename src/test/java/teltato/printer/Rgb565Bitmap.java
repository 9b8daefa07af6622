package teltato.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowPaint;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Robolectric's default bitmaps copy out only 4-byte pixels; this copies an RGB_565 bitmap's
 * pixels as Android does (two bytes each, low byte first), for the SDK's bitmap conversion.
 * Decoder, beside it, decodes files as ARGB_8888, since the host's canvas can't draw the RGB_565
 * bitmaps that its decoder makes; the SDK draws every bitmap anew before it converts it.
 * FontMetrics gives text the ascent and descent of a common font, where the host's are 0.
 */
@Implements(Bitmap.class)
public class Rgb565Bitmap extends ShadowLegacyBitmap {
	@RealObject
	private Bitmap bitmap;

	@Override
	@Implementation
	protected void copyPixelsToBuffer(Buffer dst) {
		if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
			super.copyPixelsToBuffer(dst);
			return;
		}
		ByteBuffer out = (ByteBuffer) dst;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int color = getPixel(x, y);
				int rgb565 = (Color.red(color) >> 3) << 11 | (Color.green(color) >> 2) << 5 | Color.blue(color) >> 3;
				out.put((byte) rgb565);
				out.put((byte) (rgb565 >> 8));
			}
		}
	}

	@Implements(Paint.class)
	public static class FontMetrics extends ShadowPaint {
		@RealObject
		private Paint paint;

		@Implementation
		protected float ascent() {
			return -0.93f * paint.getTextSize();
		}

		@Implementation
		protected float descent() {
			return 0.24f * paint.getTextSize();
		}
	}
}

@Implements(BitmapFactory.class)
class Decoder extends ShadowBitmapFactory {
	@Implementation
	protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
		if (options != null) {
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		return ShadowBitmapFactory.decodeFile(pathName, options);
	}
}

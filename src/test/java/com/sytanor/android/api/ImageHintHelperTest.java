/*
 * Checks that ImageHintHelper chooses the image variant by screen width. It uses an anonymous
 * ImageHolder whose path puts the requested type into the file name, so the returned path shows
 * which variant was chosen; on a 360dp mdpi screen, a width of 320 with the arguments 0 and 2
 * gives type 2.
 */
package com.sytanor.android.api;

import static org.junit.Assert.assertEquals;

import com.sytanor.android.data.ImageHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ImageHintHelperTest {

	private final ImageHolder poster = new ImageHolder() {
		public String getImagePath() {
			return "f/poster.1.jpg";
		}

		// The resType goes into the file name, so "f/poster.2.jpg" means type 2 was asked for.
		public String getImagePath(int resType) {
			return "f/poster." + resType + ".jpg";
		}

		public String getUrlPrefix() {
			return "filmImageUrl";
		}
	};

	@Test
	@Config(qualifiers = "w360dp-mdpi")
	public void aWiderScreenGetsTheWideVariant() {
		assertEquals("f/poster.2.jpg", ImageHintHelper.getImageHintWidth(poster, 320, 0, 2).getPath());
	}
}

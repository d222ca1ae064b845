/*
 * Demo screen that shows a GlCoverFlowView fed by a GlCoverFlowFilmsAdapter, with three seek bars
 * that change zoom, field of view and spacing while it runs. Films are fetched in batches from a
 * fixed id list; each FilmsLoader callback, success or failure, advances start and calls preload
 * again, so batches load one after another. After each successful batch the adapter gets the
 * growing list. The view's onResume and onPause follow the activity lifecycle.
 */
package com.sytanor.android.view.coverflow;

import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.user.FilmsLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Example activity showing GlCoverFlow
 */
public class CoverFlowPreviewActivity extends SytanorCommonMenuActivity {

	private GlCoverFlowView view;

	private final static String TAG = "CoverFlowPreviewActivity";

	private GlCoverFlowFilmsAdapter adapter;

	private FilmsLoader loader;

	/**
	 * start is the offset of the next batch in filmIds, and size is the batch length.
	 */
	private int start = 0;
	private int size = 15;
	/**
	 * A few ids repeat, so the same film can be requested in two batches.
	 */
	private long[] filmIds = new long[] { 1454, 92697, 734, 547745, 105575,
			759, 564186, 497211, 112926, 470073, 31652, 220748, 265557, 31669,
			366498, 758, 487684, 472792, 4181, 446394, 30830, 31670, 33008,
			110814, 35184, 1159, 11294, 469370, 474573, 9239, 599110, 173480,
			317089, 32413, 618821, 468951, 1313, 7705, 474311, 599742, 33328,
			502768, 154526, 569170, 478388, 599658, 36010, 391382, 30710,
			131501, 565114, 477454, 595010, 7992, 117108, 4585, 452768, 625164,
			114595, 1173, 349764, 10092, 6739, 1417, 616316, 30680, 223700,
			109268, 908, 517114, 31125, 830, 4824, 1300, 118819, 36168, 502441,
			8824, 35952, 119162, 158, 375455, 123110, 156466, 33317, 221158,
			3933, 225392, 30907, 7183, 587931, 1285, 11802, 545488, 556985,
			591326, 11907, 4089, 31886, 1423, 247287, 35185, 527493, 564251,
			11917, 156, 109383, 7650, 1296, 32582, 489621, 136951, 459763,
			629181, 30677, 202908, 609587, 128404, 5176, 7429, 8199, 494730,
			30716, 166290, 164641, 12098, 508494, 530950, 32308, 1170, 5136,
			6031, 6426, 123646, 615, 5307, 93632, 6796, 37890, 11968, 502713,
			1462, 108588, 601499, 103880, 30386, 9428, 198203, 34199, 139160,
			512873, 558807, 639, 12124, 11956, 111236, 516185, 36961, 104544,
			98823, 111664, 8239, 182308, 31849, 5768, 32380, 34397, 681, 467482,
			4788, 7411, 235909, 634459, 338285, 112003, 8495, 11968, 156466,
			136951, 530950, 5768, 241312, 288375, 4824, 139160, 595678, 32637,
			6426, 602, 4362, 107201, 564694, 502713, 8118, 31751, 34987, 36819,
			103880, 30386, 32584, 556985, 198203, 104655, 512873, 4788, 6031,
			502768, 31739, 12124, 1070, 6796, 11757, 32582, 8558, 115798,
			33317, 11470, 619, 294046, 111664, 489621, 558588, 7495, 31849,
			104544, 5446, 900, 601499, 32308, 108588, 31755, 128713, 615,
			426847, 4826, 11956, 37890, 338285, 88349, 889, 586883, 555243,
			204095, 35592, 6908, 31277, 903, 119073, 539869, 34199, 11907,
			609699 };

	/**
	 * Collects every loaded batch; the whole list goes to the adapter after each batch.
	 */
	private List<Film> films = new ArrayList<Film>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coverflow_activity);

		view = (GlCoverFlowView) findViewById(R.id.coverFlow);

		final TextView zoomText = (TextView) findViewById(R.id.textView1);
		final TextView fovText = (TextView) findViewById(R.id.textView2);
		final TextView spacText = (TextView) findViewById(R.id.textView3);

		adapter = new GlCoverFlowFilmsAdapter();
		// The cover size is taken from the view so that getImageUrl requests images of a matching
		// size.
		adapter.setCoverSize(GlCoverFlowConfig.resolveCoverSize(view));

		if (view != null) {
			view.setAdapter(adapter);
		}

		loader = new FilmsLoader(this, 1);

		// Starts the batch chain; each batch triggers the next one from its callback.
		preload();

		view = (GlCoverFlowView) findViewById(R.id.coverFlow);

		SeekBar zoom1 = (SeekBar) findViewById(R.id.seekBarOne);
		// Progress 0 to 3000 maps to zoom 2 to 32 in whole steps per 100; the initial 800 gives
		// 10.
		zoom1.setMax(3000);
		zoom1.setProgress(800);
		zoom1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int zoom = 2 + progress / 100;
				view.setZoom(zoom);

				zoomText.setText(String.valueOf(zoom));
			}
		});

		SeekBar fov = (SeekBar) findViewById(R.id.seekBarTwo);
		// Progress 0 to 8000 gives a field of view of 10 to 90; the initial 3300 gives 43.
		fov.setMax(8000);
		fov.setProgress(3300);
		fov.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int fov = 10 + progress / 100;
				view.setFov(fov);

				fovText.setText(String.valueOf(fov));
			}
		});

		SeekBar spacing = (SeekBar) findViewById(R.id.seekBarThree);
		// Progress 0 to 1000 gives spacing 0.0 to 1.0; the initial 500 is 0.5.
		spacing.setMax(1000);
		spacing.setProgress(500);
		spacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				float spacingValue = progress / 1000f;
				view.setSpacing(spacingValue);

				spacText.setText(String.valueOf(spacingValue));
			}
		});
	}

	protected void preload() {

		// Only logs; the rest check below decides whether another batch is requested.
		if (start > filmIds.length) {
			Log.d(TAG, "all films loaded");
		}

		int rest = filmIds.length - start;
		if (rest > 0) {
			// The last batch can be shorter: with 7 ids left and size 15, the array holds 7 and
			// the loop stops at filmIds.length.
			long[] ids = new long[Math.min(size, rest)];
			for (int i = start; i < start + size && i < filmIds.length; i++) {
				ids[i - start] = filmIds[i];
			}

			loader.load(ids, new FilmsLoader.Callback() {

				public void onFailure() {
					// A failed batch is skipped, not retried, and the chain moves on.
					start += size;
					preload();
				}

				public void onLoaded(List<Film> films) {
					CoverFlowPreviewActivity.this.films.addAll(films);

					// Passes the accumulated list, so films from earlier batches stay in the
					// adapter.
					adapter.swapData(CoverFlowPreviewActivity.this.films);
					adapter.notifyDataSetChanged();

					start += size;
					preload();
				}

			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwarded so the cover-flow view pauses and resumes with the activity.
		view.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		view.onPause();
	}
}

// Stands in for the obfuscated androidx.work runnable group (androidx.work.z_2). Kind 1 is the
// display cutout report posted by FeralDisplayCutoutWatcher: the cutout's bounding rectangles,
// given in the current rotation, are turned into the frame of each of the four rotations and handed
// to FeralDisplayCutoutWatcher.setCutouts as flat [left, top, right, bottom, ...] float arrays.
// Kind 3 hands a result to its consumer (the reply step of a background request). Kind 13 is the
// billing client's acknowledge timeout: the timeout result is logged by the client (reason 24, call
// type 3, acknowledge) and given to the acknowledge listener.
package androidx.work;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;

import com.belrebex.framework.FeralDisplayCutoutWatcher;

import java.util.List;

public final class z_2 implements Runnable
{
	public final Object owner;
	public final int kind;
	public final Object value;
	public final boolean flag;

	public z_2(Object owner, int kind, Object value, boolean flag)
	{
		this.owner = owner;
		this.kind = kind;
		this.value = value;
		this.flag = flag;
	}

	@Override
	public void run()
	{
		switch (kind)
		{
			case 1:
				reportCutouts((View) owner, (DisplayCutout) value);
				break;
			case 3:
				((d0.e_2) owner).accept(value);
				break;
			case 13:
				v1.e_2 timeout = v1.v_2.k;
				((v1.b_2) owner).C(v1.t_2.a(24, 3, timeout));
				((com.belrebex.framework.CloudDriveLockTask) value).onPurchaseResult(timeout);
				break;
			default:
				throw new IllegalStateException("z_2 kind " + kind);
		}
	}

	private static void reportCutouts(View view, DisplayCutout cutout)
	{
		Display display = view.getDisplay();
		int rotation = display != null ? display.getRotation() : 0;
		int width;
		int height;
		if (display != null)
		{
			Point size = new Point();
			display.getRealSize(size);
			width = size.x;
			height = size.y;
		}
		else
		{
			DisplayMetrics metrics = view.getResources().getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		List<Rect> rects = cutout != null ? cutout.getBoundingRects() : java.util.Collections.emptyList();
		float[][] perRotation = new float[4][];
		for (int target = 0; target < 4; ++target)
		{
			perRotation[target] = new float[rects.size() * 4];
			for (int i = 0; i < rects.size(); ++i)
			{
				Rect r = new Rect(rects.get(i));
				int w = width;
				int h = height;
				// Quarter turns from the current rotation to the target one.
				for (int turns = (target - rotation + 4) % 4; turns > 0; --turns)
				{
					r.set(r.top, w - r.right, r.bottom, w - r.left);
					int swap = w;
					w = h;
					h = swap;
				}
				perRotation[target][i * 4] = r.left;
				perRotation[target][i * 4 + 1] = r.top;
				perRotation[target][i * 4 + 2] = r.right;
				perRotation[target][i * 4 + 3] = r.bottom;
			}
		}
		FeralDisplayCutoutWatcher.setCutouts(rotation, perRotation[0], perRotation[1], perRotation[2], perRotation[3]);
	}
}

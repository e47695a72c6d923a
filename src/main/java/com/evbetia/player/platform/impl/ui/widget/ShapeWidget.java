/*
 * Turns a shape model into an Android drawable and shows it as a centered child view of the
 * presenter view. updateBackground picks a builder by shape id; each builder gets bounds from
 * getBoundsF, builds a rect, oval or Path shape in local coordinates of that size, and wraps it
 * with the model's fill and stroke through AndroidGraphicsFactory. Triangles and arrows are traced
 * pointing down and then turned by applyDirection, the circular arrow is mirrored for LEFT, and
 * lines ignore the aspect flag.
 */
package com.evbetia.player.platform.impl.ui.widget;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.model.widget.base.DirectionType;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.graphics.AndroidGraphicsFactory;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class ShapeWidget extends WidgetBase<ShapeWidgetModel> {
	@Override
	protected void updateBackground() {
		final ShapeWidgetModel model = getModel();
		final ShapeWidgetModel.ShapeId shapeId = model.getShapeId();
		// A missing shape id, or one with no case below, logs an error and adds no view.
		if(shapeId == null) {
			logError("null shape");
			return;
		}

		final boolean keepAspectRatio = model.keepAspectRatio;
		Drawable drawable;
		switch(shapeId) {
			case box:
				drawable = createBox(keepAspectRatio);
				break;
			case square:
				// Square and circle force keepAspectRatio, so they stay square and round whatever
				// the model flag says.
				drawable = createBox(true);
				break;
			case triangleUp:
				drawable = createTriangle(keepAspectRatio, DirectionType.UP);
				break;
			case triangleDown:
				drawable = createTriangle(keepAspectRatio, DirectionType.DOWN);
				break;
			case triangleLeft:
				drawable = createTriangle(keepAspectRatio, DirectionType.LEFT);
				break;
			case triangleRight:
				drawable = createTriangle(keepAspectRatio, DirectionType.RIGHT);
				break;
			case oval:
				drawable = createCircle(keepAspectRatio);
				break;
			case circle:
				drawable = createCircle(true);
				break;
			case line:
				drawable = createLine(keepAspectRatio, DirectionType.RIGHT);
				break;
			case lineLeft:
				drawable = createLine(keepAspectRatio, DirectionType.LEFT);
				break;
			case lineTop:
				drawable = createLine(keepAspectRatio, DirectionType.UP);
				break;
			case lineBottom:
				drawable = createLine(keepAspectRatio, DirectionType.DOWN);
				break;
			case rightArrow:
				drawable = createArrow(keepAspectRatio, DirectionType.RIGHT);
				break;
			case leftArrow:
				drawable = createArrow(keepAspectRatio, DirectionType.LEFT);
				break;
			case downArrow:
				drawable = createArrow(keepAspectRatio, DirectionType.DOWN);
				break;
			case upArrow:
				drawable = createArrow(keepAspectRatio, DirectionType.UP);
				break;
			case circarrowleftdown:
				drawable = createCircArrow(keepAspectRatio, DirectionType.LEFT);
				break;
			case circarrowrightdown:
				drawable = createCircArrow(keepAspectRatio, DirectionType.RIGHT);
				break;
			default:
				logError("no shape defined for " + shapeId);
				return;
		}

		// A zero width or height adds no view; with the aspect flag on, w=0 and h=100 give top =
		// bottom = 50.
		Rect bounds = drawable.getBounds();
		if(bounds.width() == 0 || bounds.height() == 0)
			return;
		// The context comes from the presenter's Android view, so the presenter view must be a
		// ViewBridge.
		View view = new View(((ViewBridge)getPresenterView()).getContext());
		// Only the bounds' width and height size the view, and Gravity.CENTER places it in the
		// middle of the parent frame.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
		layoutParams.gravity = Gravity.CENTER;
		view.setLayoutParams(layoutParams);
		view.setBackground(drawable);
		getPresenterView().addView(new ViewBridge(view));
	}

	public Drawable createBox(boolean keepAspectRatio) {
		Drawable drawable = createRectShape();
		ShapeWidgetModel model = getModel();
		drawable.setBounds(toRect(getBoundsF(model.width, model.height, keepAspectRatio)));
		return drawable;
	}

	public Drawable createCircle(boolean keepAspectRatio) {
		Drawable drawable = createShape(new OvalShape());
		ShapeWidgetModel model = getModel();
		drawable.setBounds(toRect(getBoundsF(model.width, model.height, keepAspectRatio)));
		return drawable;
	}

	public Drawable createTriangle(boolean keepAspectRatio, DirectionType direction) {
		ShapeWidgetModel model = getModel();
		RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
		float w = boundsF.width();
		float h = boundsF.height();
		// Traced pointing down, with the top edge from (0,0) to (w,0) and the apex at (w/2,h); the
		// repeated first point closes the outline.
		PointF[] points = {
			new PointF(0, 0),
			new PointF(w, 0),
			new PointF(w / 2, h),
			new PointF(0, 0),
		};
		return createPolygon(points, boundsF, keepAspectRatio, direction, model.getBackgroundFill(), model.getFrameStroke());
	}

	public Drawable createArrow(boolean keepAspectRatio, DirectionType direction) {
		ShapeWidgetModel model = getModel();
		RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
		float w = boundsF.width();
		float h = boundsF.height();
		// The shaft spans x 0.3w to 0.7w down to 0.6h, and the head spans the full width from 0.6h
		// to the apex (w/2,h); for w=100 and h=50 the shaft is x 30..70, y 0..30.
		float arrowPart = w * 0.3f;
		PointF[] points = {
			new PointF(arrowPart, 0),
			new PointF(w - arrowPart, 0),
			new PointF(w - arrowPart, h * 0.6f),
			new PointF(w, h * 0.6f),
			new PointF(w / 2, h),
			new PointF(0, h * 0.6f),
			new PointF(arrowPart, h * 0.6f),
			new PointF(arrowPart, 0),
		};
		return createPolygon(points, boundsF, keepAspectRatio, direction, model.getBackgroundFill(), model.getFrameStroke());
	}

	public Drawable createCircArrow(boolean keepAspectRatio, DirectionType direction) {
		ShapeWidgetModel model = getModel();
		RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
		float w = boundsF.width();
		float h = boundsF.height();
		Path path = new Path();
		// Coordinates are fractions of the bounds: an outer arc sweeps 180 degrees
		// counterclockwise from the top of its oval to the bottom, lines form an arrowhead with
		// its tip at (w,0.71h), and an inner arc returns through the left side towards the top.
		path.moveTo(w * 0.602f, 0);
		path.lineTo(w * 0.60f, 0);
		path.arcTo(new RectF(w * 0.15f, 0, w * 1.00f, h * 0.78f), -90, -180);
		path.lineTo(w * 0.70f, h * 0.78f);
		path.lineTo(w * 0.70f, h);
		path.lineTo(w, h * 0.71f);
		path.lineTo(w * 0.70f, h * 0.42f);
		path.lineTo(w * 0.70f, h * 0.645f);
		path.lineTo(w * 0.560f, h * 0.645f);
		path.arcTo(new RectF(w * 0.24f, h * 0.125f, w * 0.90f, h * 0.645f), -270, 180);
		path.lineTo(w * 0.602f, h * 0.125f);
		path.moveTo(w * 0.602f, 0);
		path.close();

		if(DirectionType.LEFT.equals(direction)) {
			final Matrix matrix = new Matrix();
			// Mirrors horizontally: x becomes w - x, so 0.7w maps to 0.3w and the path stays
			// within 0..w.
			matrix.setScale(-1, 1);
			matrix.postTranslate(w, 0);
			path.transform(matrix);
		}

		Drawable drawable = createShape(new PathShape(path, boundsF.width(), boundsF.height()));
		drawable.setBounds(toRect(boundsF));
		return drawable;
	}

	public Drawable createLine(boolean keepAspectRatio, DirectionType direction) {
		Path path = new Path();
		ShapeWidgetModel model = getModel();
		// Lines use the full model size, not getBoundsF, so keepAspectRatio has no effect here.
		RectF boundsF = new RectF(0, 0, model.width, model.height);
		// LEFT runs from bottom-left to top-right and RIGHT from top-left to bottom-right; UP
		// gives a vertical centre line and DOWN a horizontal one.
		switch(direction) {
			case LEFT:
				path.moveTo(0, boundsF.height());
				path.lineTo(boundsF.width(), 0);
				break;
			case RIGHT:
				path.moveTo(0, 0);
				path.lineTo(boundsF.width(), boundsF.height());
				break;
			default:
				path.moveTo(0, boundsF.height() / 2);
				path.lineTo(boundsF.width(), boundsF.height() / 2);
				break;
			case UP:
				path.moveTo(boundsF.width() / 2, 0);
				path.lineTo(boundsF.width() / 2, boundsF.height());
				break;
		}
		path.close();

		Drawable drawable = createShape(new PathShape(path, boundsF.width(), boundsF.height()));
		drawable.setBounds(toRect(boundsF));
		return drawable;
	}

	/**
	 * Points use local coordinates 0..w and 0..h; at least one point is required because points[0]
	 * is read.
	 */
	public Drawable createPolygon(PointF[] points, RectF boundsF, boolean keepAspectRatio, DirectionType direction, IFillData fill, IStrokeData stroke) {
		Path path = new Path();
		path.moveTo(points[0].x, points[0].y);
		for(int i=1; i<points.length; ++i) {
			final PointF point = points[i];
			path.lineTo(point.x, point.y);
		}
		path.close();

		if(direction != null)
			applyDirection(path, boundsF, direction);

		// PathShape takes the bounds' size as its standard size, so the path scales with the
		// drawable's real size.
		Drawable drawable = createShape(new PathShape(path, boundsF.width(), boundsF.height()));
		drawable.setBounds(toRect(boundsF));
		return drawable;
	}

	// Rotates the path around the origin and shifts it back into the bounds.
	private static void applyDirection(Path path, RectF boundsF, DirectionType direction) {
		float angle = 0;
		float w = boundsF.width();
		float h = boundsF.height();
		float dx = 0;
		float dy = 0;
		float scaleX = 1;
		float scaleY = 1;

		// Rotation swaps the path's width and height, so the sideways cases scale by w/h and h/w
		// to get back a w by h box. For RIGHT with w=200 and h=100, (x,y) becomes (2y, 100-0.5x):
		// the apex (100,100) lands at (200,50) and (0,0) at (0,100).
		switch(direction) {
			case DOWN:
				break;
			case UP:
				// UP maps (x,y) to (w-x, h-y), which moves the apex to the top centre.
				angle = 180;
				dx = w;
				dy = h;
				break;
			case RIGHT:
				angle = -90;
				dx = 0;
				dy = h;
				scaleX = w / h;
				scaleY = h / w;
				break;
			case LEFT:
				angle = 90;
				dx = w;
				dy = 0;
				scaleX = w / h;
				scaleY = h / w;
				break;
		}
		final Matrix matrix = new Matrix();
		// Rotate, then scale, then translate: the shift is applied in final coordinates.
		matrix.setRotate(angle);
		matrix.postScale(scaleX, scaleY);
		matrix.postTranslate(dx, dy);
		path.transform(matrix);
	}
	
	/**
	 * With the flag set, the rectangle shrinks to a centered square of side min(w,h). For example,
	 * w=200 and h=100 give left 50 and right 150, while w=100 and h=300 give top 100 and bottom
	 * 200. Equal sides, or a larger w with a zero side, keep the full rectangle.
	 */
	public static RectF getBoundsF(float w, float h, boolean keepAspectRatio) {
		RectF boundsF = new RectF(0, 0, w, h);
		if(keepAspectRatio) {
			if(w > h && w != 0 && h != 0) {
				boundsF.left = (w - h) / 2;
				boundsF.right = w - boundsF.left;
				boundsF.top = 0;
				boundsF.bottom = h;
			} else if(w < h) {
				boundsF.top = (h - w) / 2;
				boundsF.bottom = h - boundsF.top;
			}
		}
		return boundsF;
	}

	/**
	 * Each edge is rounded on its own, so 0.5 becomes 1 and the integer width can differ by one
	 * from the float width.
	 */
	public static Rect toRect(RectF boundsF) {
		return new Rect(Math.round(boundsF.left), Math.round(boundsF.top), Math.round(boundsF.right), Math.round(boundsF.bottom));
	}

	private Drawable createRectShape() {
		ShapeWidgetModel model = getModel();
		return AndroidGraphicsFactory.instance.createShapeBackground(new RectShape(), model.getBackgroundFill(), model.getFrameStroke());
	}

	private Drawable createShape(Shape shape) {
		ShapeWidgetModel model = getModel();
		return AndroidGraphicsFactory.instance.createShapeBackground(shape, model.getBackgroundFill(), model.getFrameStroke());
	}
}

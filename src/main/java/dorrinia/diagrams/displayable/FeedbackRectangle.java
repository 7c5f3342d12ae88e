/*
 * Shows a rubber-band rectangle during a drag, spanned between a fixed point and a moving point.
 * Every setter copies the incoming point and recomputes a normalized rectangle, so the rectangle
 * always has its smaller coordinates first whatever direction the drag goes. manageMoveOfPoint2
 * adds it to the editing context's feedback objects on the first step, moves the second corner and
 * repaints on middle steps, and removes it on the last.
 */
package dorrinia.diagrams.displayable;

import dorrinia.diagrams.Displayable;
import dorrinia.diagrams.DisplayingContext;
import dorrinia.diagrams.EditingContext;
import dorrinia.geometry.Geometry;
import dorrinia.geometry.Transformation;
import dorrinia.graphics.GC;

import org.eclipse.swt.graphics.Color;

public class FeedbackRectangle implements Displayable {
	protected float[] point1 = new float[2]; // fixed point

	protected float[] point2 = new float[2]; // current point

	protected float[] rectangle = new float[4]; // rectangle implied by point1 and point2

	public Color color = null;

	public int lineWidth = 1;

	public int lineDash[] = null;

	/**
	 * Returns the internal array itself; writing into it does not update the rectangle, only the
	 * setters do.
	 */
	public float[] getPoint1() {
		return point1;
	}

	public float[] getPoint2() {
		return point2;
	}

	public float[] getRectangle() {
		return rectangle;
	}

	public void setPoint1(float[] initialPoint) {
		Geometry.copyPoints(initialPoint, point1);
		updateRectangle();
	}

	public void setPoint2(float[] currentPoint) {
		Geometry.copyPoints(currentPoint, point2);
		updateRectangle();
	}

	public void setRectangle(float[] rectangle) {
		// The incoming array is read as two corners, which updateRectangle then normalizes.
		point1[0] = rectangle[0];
		point1[1] = rectangle[1];
		point2[0] = rectangle[2];
		point2[1] = rectangle[3];
		updateRectangle();
	}

	/**
	 * Stored as min x, min y, max x, max y. For example point1 (10, 40) and point2 (30, 5) give
	 * (10, 5, 30, 40).
	 */
	protected void updateRectangle() {
		rectangle[0] = Math.min(point1[0], point2[0]);
		rectangle[1] = Math.min(point1[1], point2[1]);
		rectangle[2] = Math.max(point1[0], point2[0]);
		rectangle[3] = Math.max(point1[1], point2[1]);
	}

	// Displayable

	public void getBounds(float[] boundingRectangle, DisplayingContext context) {
		Geometry.copyPoints(rectangle, boundingRectangle);
		// Padded by 10 in each direction around the rectangle so the repaint area reaches past its
		// outline.
		Geometry.expandRectangle(boundingRectangle, 10, 10);
	}

	public void display(GC gc, DisplayingContext context) {
		gc.setLineWidth(lineWidth);
		if (color != null) gc.setForeground(color);
		int[] oldLineDash = gc.getLineDash();
		gc.setLineDash(lineDash);
		float[] transformationMatrix = context.getTransformationMatrix();
		float x = Transformation.transformX(transformationMatrix, rectangle[0], rectangle[1]);
		float y = Transformation.transformY(transformationMatrix, rectangle[0], rectangle[1]);
		// Width and height are the rectangle's extent run through the vector form of the
		// transformation, so they scale with the view but are not shifted by it.
		float w = Transformation.vectorTransformX(transformationMatrix, rectangle[2] - rectangle[0], rectangle[3] - rectangle[1]);
		float h = Transformation.vectorTransformY(transformationMatrix, rectangle[2] - rectangle[0], rectangle[3] - rectangle[1]);

		gc.drawRectangle(Math.round(x), Math.round(y), Math.round(w), Math.round(h));
		gc.setLineDash(oldLineDash);

	}

	// step: 1 starts the move, -1 ends it, anything else is an intermediate move
	public void manageMoveOfPoint2(float[] newPoint, int step, EditingContext context) {
		switch (step) {
		case 1:
			setPoint2(newPoint);
			context.getFeedbackObjects().add(this);
			context.invalidate(this);
			break;
		case -1:
			context.getFeedbackObjects().remove(this);
			context.invalidate(this);
			break;
		default:
			// Invalidating before and after the move repaints both the old outline and the new
			// one.
			context.invalidate(this);
			setPoint2(newPoint);
			context.invalidate(this);
			break;
		}
	}

}

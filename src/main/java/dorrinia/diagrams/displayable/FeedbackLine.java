/*
 * Draws a temporary line between a source and a target point as visual feedback while the user
 * drags, with optional color, width and dash pattern. manageMoveOfTargetPoint drives its life: a
 * first step adds it to the editing context's feedback objects, middle steps move the target and
 * repaint, and a last step removes it. Coordinates are stored in diagram space and mapped to
 * screen space at drawing time.
 */
package dorrinia.diagrams.displayable;

import dorrinia.diagrams.Displayable;
import dorrinia.diagrams.DisplayingContext;
import dorrinia.diagrams.EditingContext;
import dorrinia.geometry.Geometry;
import dorrinia.geometry.Transformation;
import dorrinia.graphics.GC;

import org.eclipse.swt.graphics.Color;

public class FeedbackLine implements Displayable {
	public float[] sourcePoint = new float[2];

	public float[] targetPoint = new float[2];

	public Color color = null;

	public int lineWidth = 1;

	public int lineDash[] = null;

	public FeedbackLine() {
	}

	/**
	 * Both ends start at the same point, so the line has zero length until the target is moved.
	 */
	public FeedbackLine(float[] point) {
		Geometry.copyPoints(point, sourcePoint);
		Geometry.copyPoints(point, targetPoint);
	}

	// Displayable

	public void display(GC gc, DisplayingContext context) {
		gc.setLineWidth(lineWidth);
		if (color != null) gc.setForeground(color);
		int[] oldLineDash = gc.getLineDash();
		gc.setLineDash(lineDash);
		// Both endpoints go through the context's transformation matrix and are rounded to whole
		// pixels for drawLine.
		float[] transformationMatrix = context.getTransformationMatrix();
		float x1 = Transformation.transformX(transformationMatrix, sourcePoint[0], sourcePoint[1]);
		float y1 = Transformation.transformY(transformationMatrix, sourcePoint[0], sourcePoint[1]);
		float x2 = Transformation.transformX(transformationMatrix, targetPoint[0], targetPoint[1]);
		float y2 = Transformation.transformY(transformationMatrix, targetPoint[0], targetPoint[1]);
		gc.drawLine(Math.round(x1), Math.round(y1), Math.round(x2), Math.round(y2));
		// The previous dash pattern is put back so later drawing on the shared GC is not dashed.
		gc.setLineDash(oldLineDash);
	}

	public void getBounds(float[] boundingRectangle, DisplayingContext context) {
		// The box starts empty and grows to hold both endpoints; the 10 by 10 expansion gives a
		// horizontal or vertical line a box with nonzero height or width.
		Geometry.setNullRectangle(boundingRectangle);
		Geometry.rectangleMergeWithPoint(boundingRectangle, sourcePoint);
		Geometry.rectangleMergeWithPoint(boundingRectangle, targetPoint);
		Geometry.expandRectangle(boundingRectangle, 10, 10);
	}

	// step: 1 starts the move, -1 ends it, anything else is an intermediate move
	public void manageMoveOfTargetPoint(float[] newTargetPoint, int step, EditingContext context) {
		switch (step) {
		case 1:
			Geometry.copyPoints(newTargetPoint, targetPoint);
			context.getFeedbackObjects().add(this);
			context.invalidate(this);
			break;
		case -1:
			context.getFeedbackObjects().remove(this);
			context.invalidate(this);
			break;
		default:
			// The old position is invalidated before the target changes and the new one after, so
			// both the area left and the area entered are repainted.
			context.invalidate(this);
			Geometry.copyPoints(newTargetPoint, targetPoint);
			context.invalidate(this);
			break;
		}
	}
}

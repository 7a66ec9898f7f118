/*
 * Collects a pattern from touch events and reports it when the finger lifts: a down clears the
 * grid, each down or move sample marks any undrawn dot close enough, and up hands a copy of the
 * cells to the listener. onDraw paints the dots and joining lines from the same state. Static
 * helpers turn a pattern into its digit string and back, the form the lock screens save and
 * compare.
 */
package com.fenbevel.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots; a pattern is the list of cells the finger passes over, each at most once.
 * As a string each cell is one digit, row * 3 + column ("0" top left to "8" bottom right).
 */
public class LockPatternView extends View
{
	private final static String TAG = "LockPatternView";

	public static class Cell
	{
		public final int row;
		public final int column;

		public Cell(int row, int column)
		{
			this.row = row;
			this.column = column;
		}

		@Override
		public String toString()
		{
			return "(" + row + "," + column + ")";
		}
	}

	public interface OnPatternListener
	{
		void onPatternDetected(List<Cell> pattern);
	}

	private ArrayList<Cell> mPattern = new ArrayList<Cell>();
	/**
	 * Mirrors mPattern so each dot is added once; clearPattern replaces both together.
	 */
	private boolean[][] mDrawn = new boolean[3][3];
	private OnPatternListener mListener = null;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPaint.setStrokeWidth(8);
	}

	public void setOnPatternListener(OnPatternListener listener)
	{
		mListener = listener;
	}

	public void clearPattern()
	{
		mPattern.clear();
		mDrawn = new boolean[3][3];
		invalidate();
	}

	private float cellSize()
	{
		// The grid is a centred square on the shorter side; e.g. a 900x1200 view has 300-pixel
		// cells, with the grid starting 150 pixels down.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int column)
	{
		// With that view, the centre of column 2 is at x = 0 + 2.5 * 300 = 750, and of row 1 at y
		// = 150 + 1.5 * 300 = 600.
		return (getWidth() - 3 * cellSize()) / 2 + (column + 0.5f) * cellSize();
	}

	private float centerY(int row)
	{
		return (getHeight() - 3 * cellSize()) / 2 + (row + 0.5f) * cellSize();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			// fall through: the first touch may already be on a dot
		case MotionEvent.ACTION_MOVE:
			// With 300-pixel cells a sample must land within 100 pixels of a centre.
			float size = cellSize();
			for (int row = 0; row < 3; row++)
			{
				for (int column = 0; column < 3; column++)
				{
					// a dot is hit within a third of a cell from its centre
					if (!mDrawn[row][column]
							&& Math.hypot(event.getX() - centerX(column), event.getY() - centerY(row)) < size / 3)
					{
						mDrawn[row][column] = true;
						mPattern.add(new Cell(row, column));
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (!mPattern.isEmpty() && null != mListener)
				mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
			break;
		}
		invalidate();
		// true keeps the move and up events coming after the down.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float size = cellSize();
		for (int row = 0; row < 3; row++)
		{
			for (int column = 0; column < 3; column++)
			{
				mPaint.setColor(mDrawn[row][column] ? Color.rgb(0x33, 0xb5, 0xe5) : Color.GRAY);
				// Dots are drawn at a sixth of a cell, half the hit radius.
				canvas.drawCircle(centerX(column), centerY(row), size / 6, mPaint);
			}
		}
		mPaint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
		// Lines join cells in the order they were drawn, so the path shows the sequence.
		for (int i = 1; i < mPattern.size(); i++)
		{
			Cell a = mPattern.get(i - 1);
			Cell b = mPattern.get(i);
			canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), mPaint);
		}
	}

	public static List<Cell> stringToPattern(String string)
	{
		List<Cell> pattern = new ArrayList<Cell>();
		for (int i = 0; i < string.length(); i++)
		{
			// Example: '5' gives index 5, row 1, column 2; patternToString maps that cell back to
			// '5'.
			int index = string.charAt(i) - '0';
			pattern.add(new Cell(index / 3, index % 3));
		}
		return pattern;
	}

	public static String patternToString(List<Cell> pattern)
	{
		StringBuilder sb = new StringBuilder();
		for (Cell cell : pattern)
			sb.append((char)('0' + cell.row * 3 + cell.column));
		return sb.toString();
	}

	public static void printPattern(List<Cell> pattern)
	{
		Log.v(TAG, "pattern = " + pattern);
	}
}

/*
 * Converts layout values to scaled pixel values along x and y, with floor, ceiling and rounding
 * variants that return ints. The int overloads return the value unchanged when no scale is set;
 * the float overloads always multiply. The two nested classes give one shared factor or separate x
 * and y factors, treating a factor of 0 as 1.
 */
package com.evbetia.player.model.widget.base;

public interface ScaleTransform
{
	float sx(float value);

	float sy(float value);

	boolean hasScale();

	/**
	 * The cast truncates toward zero, so with a scale of 1.5, sxFloor(3) is 4 and sxCeil(3) is 5;
	 * a negative result such as -2.5 becomes -2.
	 */
	default int sxFloor(int value)
	{
		return hasScale() ? (int)sx(value) : value;
	}

	default int sxCeil(int value)
	{
		return hasScale() ? (int) Math.ceil(sx(value)) : value;
	}

	default int syFloor(int value)
	{
		return hasScale() ? (int)sy(value) : value;
	}

	default int syCeil(int value)
	{
		return hasScale() ? (int) Math.ceil(sy(value)) : value;
	}

	/**
	 * Unlike the int overloads these always scale, so the float is truncated even when hasScale()
	 * is false.
	 */
	default int sxFloor(float value)
	{
		return (int)sx(value);
	}

	default int sxCeil(float value)
	{
		return (int) Math.ceil(sx(value));
	}

	default int sxRound(float value)
	{
		return Math.round(sx(value));
	}

	default int syFloor(float value)
	{
		return (int)sy(value);
	}

	default int syCeil(float value)
	{
		return (int) Math.ceil(sy(value));
	}

	default int syRound(float value)
	{
		return Math.round(sy(value));
	}
	
	static class UniformScaleTransform 
		implements ScaleTransform
	{
		public final float scale;
		public final boolean hasScale;

		public UniformScaleTransform(float scale)
		{
			// A zero factor becomes 1.0, which also makes hasScale false.
			this.scale = scale == 0.0f ? 1.0f : scale;
			this.hasScale = this.scale != 1.0f;
		}

		public float sx(float x)
		{
			return x * scale;
		}

		public float sy(float y)
		{
			return y * scale;
		}

		public boolean hasScale()
		{
			return hasScale;
		}
	}

	static class SimpleScaleTransform
		implements ScaleTransform
	{
		public final float scaleX;
		public final float scaleY;
		public final boolean hasScale;

		public SimpleScaleTransform(float scaleX, float scaleY)
		{
			this.scaleX = scaleX == 0.0f ? 1.0f : scaleX;
			this.scaleY = scaleY == 0.0f ? 1.0f : scaleY;
			this.hasScale = this.scaleX != 1.0f || this.scaleY != 1.0f;
		}

		public float sx(float x)
		{
			return x * scaleX;
		}

		public float sy(float y)
		{
			return y * scaleY;
		}

		public boolean hasScale()
		{
			return hasScale;
		}
	}
}

/*
 * Sizes an image view to keep its drawable's aspect ratio, with an optional cap taken from a
 * fraction of a chosen ancestor's size. The constructor reads the styled attributes once into
 * final fields, and onMeasure uses them on every pass. onMeasure first works out the content
 * space: the spec size minus padding, lowered by the ancestor cap when one applies. It then turns
 * one or both dimensions into EXACTLY specs before handing off to ImageView's own measuring. With
 * no drawable, no resize flag, or a non-positive intrinsic size, the incoming specs pass through
 * unchanged.
 */
package com.mivorio.dev663676.app715551;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * Stays -1 when the attribute is absent, which turns the ancestor lookup off.
	 */
	private final int ratioParentId;
	/**
	 * Both ratios default to 1.0, and when both are 1.0 the ancestor is ignored even if an id is
	 * set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Every attribute must be read before recycle() at the end, because the TypedArray cannot
		// be used after that.
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// adjustDimensions holds resize flags: bit 1 = width, bit 2 = height
		matchWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjustDimensions, 0) & 1) == 1;
		matchHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjustDimensions, 0) & 2) == 2;
		ratioParentId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);

		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);

		attributes.recycle();
	}

	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int ihWidthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int ihHeightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int ihWidthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int ihHeightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		// This is the content size left after padding, and it can be negative when padding is
		// larger than the spec size.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		// Walks up the parent chain and stops at the first ancestor with the matching id; if none
		// matches, the limits stay as they are.
		if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			ViewParent parent = getParent();
			while (parent != null)
			{
				final View ratioParent = (View) parent;
				if (ratioParent.getId() == ratioParentId)
				{
					final ViewGroup.LayoutParams parentLayoutParams = ratioParent.getLayoutParams();
					if (parentLayoutParams != null)
					{
						// An explicit positive layout size is used when present, otherwise the
						// ancestor's current measured size. Example: parent width 400, widthRatio
						// 0.5 and hPadding 20 give reqWidth 180.
						final double parentWidth = parentLayoutParams.width > 0 ? parentLayoutParams.width : ratioParent.getMeasuredWidth();
						final double reqWidth = parentWidth * widthRatio - hPadding;
						final double reqHeight = parentLayoutParams.height > 0 ? parentLayoutParams.height * heightRatio - vPadding : ratioParent.getMeasuredHeight() * heightRatio - vPadding;
						// The cap can only shrink a limit, never grow it, and a non-positive
						// requirement is ignored.
						if (reqWidth > 0.0 && maxWidth > reqWidth)
							maxWidth = reqWidth;
						if (reqHeight > 0.0 && maxHeight > reqHeight)
							maxHeight = reqHeight;
					}
					break;
				}
				parent = ratioParent.getParent();
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (matchWidth && matchHeight)
			{
				final double fullWidth = drawable.getIntrinsicWidth();
				final double fullHeight = drawable.getIntrinsicHeight();
				if (fullWidth > 0.0 && fullHeight > 0.0)
				{
					// An UNSPECIFIED spec, as in a scrolling container, sets no limit, whatever its
					// size. With neither limited the drawable keeps its own size.
					final double widthRatio = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(maxWidth / fullWidth);
					final double heightRatio = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(maxHeight / fullHeight);
					// The smaller scale makes the drawable fit inside both limits. Example: a
					// 200x100 drawable with limits of 300x300 gives scales 1.5 and 3, so 1.5 is
					// used and the result is 300x150. If both specs are UNSPECIFIED the scale is
					// 1.0; if only one is, the other's scale is used.
					final double useRatio = Double.isInfinite(Math.min(widthRatio, heightRatio)) ? 1.0 : Math.min(widthRatio, heightRatio);
					// Adding 0.5 before the int cast rounds non-negative values to the nearest
					// pixel.
					final int initialWidth = (int) ((fullWidth * useRatio) + 0.5);
					final int initialHeight = (int) ((fullHeight * useRatio) + 0.5);
					// Padding is added back because an EXACTLY spec sizes the whole view, not just
					// its content.
					super.onMeasure(MeasureSpec.makeMeasureSpec(initialWidth + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(initialHeight + vPadding, MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			if (matchWidth)
			{
				final double fullWidth = drawable.getIntrinsicWidth();
				if (fullWidth > 0.0)
				{
					final double fullHeight = drawable.getIntrinsicHeight();
					// The width spec is kept and the height follows the drawable's shape. Example:
					// maxWidth 300 with a 200x100 drawable gives a height of 150.
					final int height = (int) (0.5 + maxWidth * fullHeight / fullWidth);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + vPadding, MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			if (matchHeight)
			{
				final double fullHeight = drawable.getIntrinsicHeight();
				if (fullHeight > 0.0)
				{
					final double fullWidth = drawable.getIntrinsicWidth();
					// This mirrors the width case: the height spec is kept and the width is
					// derived from maxHeight.
					final int width = (int) (0.5 + maxHeight * fullWidth / fullHeight);
					super.onMeasure(MeasureSpec.makeMeasureSpec(width + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}

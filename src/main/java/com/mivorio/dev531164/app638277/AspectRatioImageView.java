package com.mivorio.dev531164.app638277;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} that sizes itself to the aspect ratio of its drawable. The scaling mode
 * selects whether the height follows the available width, the width follows the available height,
 * or both are fitted into the available space. The available space can be limited to a fraction
 * of the size of an ancestor view.
 */
public class AspectRatioImageView
				extends ImageView
{

	/**
	 * Bit 1 of the scaling mode attribute sets useWidth and bit 2 sets useHeight, so a value of 3
	 * fits both dimensions and 0 leaves ImageView's default measuring.
	 */
	private final boolean	useWidth;
	private final boolean	useHeight;

	private final int		parentId;
	private final double	widthRatio;
	private final double	heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs,
						R.styleable.AspectRatioImageView, defStyle, 0);
		// scaling mode flags: 1 = scale by width, 2 = scale by height
		useWidth = ((attributes.getInt(0, 0) & 1) == 1);
		useHeight = ((attributes.getInt(0, 0) & 2) == 2);

		// -1 means no ancestor is named, and the available space is then never limited by an
		// ancestor.
		parentId = attributes.getResourceId(2, -1);
		widthRatio = attributes.getFloat(3, 1.0f);
		heightRatio = attributes.getFloat(1, 1.0f);

		attributes.recycle();
	}

	/**
	 * Measures the view from the intrinsic size of the drawable and the available width and/or
	 * height, depending on the scaling mode. Without a drawable or a usable intrinsic size the
	 * default measuring of {@link ImageView} is used.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Work out how much padding will be added, so it can be used when calculating
		// the final width and height
		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		if (parentId != -1)
		{
			// With both ratios at 1.0 the ancestor lookup is skipped entirely, even when parentId
			// is set.
			if ((widthRatio != 1.0) || (heightRatio != 1.0))
			{
				ViewParent viewParent = this.getParent();
				while (viewParent instanceof View)
				{
					View parent = (View) viewParent;
					if (parent.getId() == parentId)
					{
						ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
						if (null != layoutParams)
						{
							// A positive layout width is a fixed pixel size; MATCH_PARENT and
							// WRAP_CONTENT are negative, so the ancestor's last measured width is
							// used instead. Example: measured width 400, widthRatio 0.5, padding
							// 20 gives 180.
							double parentMaxWidth = (double) (layoutParams.width > 0 ? layoutParams.width
											: parent.getMeasuredWidth())
											* widthRatio - paddingWidth;

							double parentMaxHeight;
							if (layoutParams.height > 0)
							{
								parentMaxHeight = (double) layoutParams.height
												* heightRatio - paddingHeight;
							}
							else
							{
								parentMaxHeight = (double) parent.getMeasuredHeight()
												* heightRatio - paddingHeight;
							}
							// The ancestor limit can only shrink the space from the measure spec,
							// and a non-positive limit is ignored.
							if ((parentMaxWidth > 0) && (maxWidth > parentMaxWidth))
							{
								maxWidth = parentMaxWidth;
							}

							if ((parentMaxHeight > 0) && (maxHeight > parentMaxHeight))
							{
								maxHeight = parentMaxHeight;
							}
						}
						// Only the nearest ancestor with a matching id is used; the search stops
						// here even when it has no layout params.
						break;
					}
					viewParent = parent.getParent();
				}
			}
		}

		Drawable drawable = this.getDrawable();

		if (drawable != null)
		{
			if (useWidth)
			{

				if (useHeight)
				{
					// scale based on both dimensions.
					double sourceWidth = (double) drawable.getIntrinsicWidth();
					double sourceHeight = (double) drawable.getIntrinsicHeight();

					if (sourceWidth > 0 && sourceHeight > 0)
					{
						// Scale by the smaller of the width and height ratios so the image fits the available space
						double wRatio = Math.abs(maxWidth / sourceWidth);
						double hRatio = Math.abs(maxHeight / sourceHeight);
						// The smaller ratio keeps the whole image inside the space. Example:
						// 300x400 available and a 200x100 drawable give ratios 1.5 and 4, so 1.5
						// is used and the content becomes 300x150.
						double ratio = (wRatio < hRatio) ? wRatio : hRatio;

						// Adding 0.5 before the int cast rounds to the nearest pixel. Padding is
						// added back because maxWidth and maxHeight exclude it.
						widthSize = (int) (sourceWidth * ratio + 0.5) + paddingWidth;
						heightSize = (int) (sourceHeight * ratio + 0.5) + paddingHeight;

						super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
										MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
						return;
					}
				}
				else
				{
					// scale based on width.

					/* Calculate the appropriate height based on the
					* height to width ratio and max width
					*/
					double sourceWidth = (double) drawable.getIntrinsicWidth();
					double sourceHeight = (double) drawable.getIntrinsicHeight();

					if (sourceWidth > 0)
					{
						// Example: maxWidth 300 and a 200x100 drawable give a content height of
						// 150, plus the vertical padding.
						heightSize = (int) (maxWidth * sourceHeight / sourceWidth + 0.5) + paddingHeight;
						// The width spec is passed on unchanged, so only the height is forced to
						// an exact size.
						super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
						return;
					}
				}

			}
			else
			{
				if (useHeight)
				{
					// scale based on height.
					/* Calculate the appropriate width based on the
					* width to height ratio and max height
					*/
					double sourceWidth = (double) drawable.getIntrinsicWidth();
					double sourceHeight = (double) drawable.getIntrinsicHeight();

					if (sourceHeight > 0)
					{
						// Example: maxHeight 200 and a 200x100 drawable give a content width of
						// 400, plus the horizontal padding.
						widthSize = (int) (maxHeight * sourceWidth / sourceHeight + 0.5) + paddingWidth;
						super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
						return;
					}
				}
				else
				{
					// no scaling mode: default measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}

		}


		// No drawable or no usable intrinsic size: default measuring
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

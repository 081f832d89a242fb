package com.normerio.AlanWalkerBestSOng;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Custom ImageView that measures and displays an image at its intrinsic aspect
 * ratio.
 */
public class AspectRatioImageView extends ImageView {

  /**
   * Constructs a new AspectRatioImageView with the specified context and
   * attributes.
   * 
   * @param context
   *          the view's context.
   * @param attrs
   *          the attributes of the XML tag that is inflating the view.
   */
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    // Passes 0 as defStyle, so no default style attribute is looked up.
    this(context, attrs, 0);
  }

  /**
   * Constructs a new AspectRatioImageView with the specified context, attribute
   * set and specific definition style.
   * 
   * @param context
   *          the view's context.
   * @param attrs
   *          the attributes of the XML tag that is inflating the view.
   * @param defStyle
   *          the default style to apply to this view. This can be 0 to not look
   *          for defaults.
   */
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // The TypedArray must be recycled after reading, as it is below.
    final TypedArray styles = context.obtainStyledAttributes(attrs,
        R.styleable.AspectRatioImageView, defStyle, 0);
    {
      // Mode is a bit set. 1 derives the height from the width, 2 derives the width from the
      // height, and 3 sets both. The default of 0 leaves measuring entirely to ImageView.
      final int mode = styles.getInt(MODE, 0);
      useWidthRatio = (mode & 1) == 1;
      useHeightRatio = (mode & 2) == 2;
      // An absent attribute disables the ancestor cap.
      ratioViewId = styles.getResourceId(RATIO_VIEW_ID, NO_RATIO_VIEW_ID);
      widthRatio = (double) styles.getFloat(WIDTH_RATIO, 1f);
      heightRatio = (double) styles.getFloat(HEIGHT_RATIO, 1f);
    }
    styles.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // Determine the width and height that the content can occupy, including
    // taking account of any padding there may be.
    //
    final int pwidth = getPaddingLeft() + getPaddingRight();
    final int pheight = getPaddingTop() + getPaddingBottom();
    // Only the spec sizes are used, minus padding. The result can be negative when padding exceeds
    // the spec size.
    double maxAvailableWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - pwidth);
    double maxAvailableHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - pheight);

    // The ancestor is only searched for when a ratio view is set and at least one ratio differs
    // from 1.
    if (ratioViewId != NO_RATIO_VIEW_ID && (widthRatio != 1f || heightRatio != 1f)) {

      // Walks up the parents and stops at the first ancestor whose ID matches, or at the window's
      // root, whose parent is not a View.
      for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
        final View view = (View) p;

        if (view.getId() == ratioViewId) {
          final ViewGroup.LayoutParams gLayoutParams = view.getLayoutParams();
          if (gLayoutParams != null) {

            // Calculate the target maximum width for this image, based on the
            // specified width ratio and any padding. The target can be less than
            // the maximum width, but is capped to prevent it from exceeding the
            // maximum.
            final double gWidth = (gLayoutParams.width > 0) ? (double) gLayoutParams.width
                : (double) view.getMeasuredWidth();
            // A fixed layout width wins over the measured width. For example, a ratio view width
            // of 1000, widthRatio 0.5 and padding 20 give maxWidth 480.
            final double maxWidth = gWidth * widthRatio - (double) pwidth;

            // Similarly, calculate the target maximum height for this image, based
            // on the specified height ratio and any padding.
            final double gHeight = (gLayoutParams.height > 0) ? (double) gLayoutParams.height
                : (double) view.getMeasuredHeight();
            final double maxHeight = gHeight * heightRatio - (double) pheight;

            // Update the maximum available width and height down to the target
            // maximum size, if they exceed them.
            //
            if (maxWidth > 0 && maxAvailableWidth > maxWidth) {
              // The cap only ever lowers the available size. A non-positive target, such as a zero
              // measured size, is ignored.
              maxAvailableWidth = maxWidth;
            }
            if (maxHeight > 0 && maxAvailableHeight > maxHeight) {
              maxAvailableHeight = maxHeight;
            }
          }
          // Stops at the matching ancestor even if it has no layout params, in which case no cap
          // is applied.
          break;
        }
      }
    }

    final Drawable d = getDrawable();
    if (d != null) {

      if (useWidthRatio && useHeightRatio) {

        // Determine the intrinsic aspect ratio (width:height) of the drawable.
        // If either component is zero, we're left with no choice but to call the
        // super based algorithm.
        final double dWidth = (double) d.getIntrinsicWidth();
        final double dHeight = (double) d.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so the aspect ratio is unknown.
        if (dWidth <= 0 || dHeight <= 0) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }

        // Determine the scale required to fit the image within the target
        // dimensions.
        double scale = Math.abs(maxAvailableWidth / dWidth);
        // The smaller scale fits both bounds, and abs keeps it positive. For example, with 400x300
        // available and a 200x100 drawable, scale = min(2, 3) = 2, giving 400x200 plus padding.
        scale = Math.min(scale, Math.abs(maxAvailableHeight / dHeight));

        // Calculate the required final size and record this.
        final int newWidth = (int) ((dWidth * scale) + 0.5) + pwidth;
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
        final int newHeight = (int) ((dHeight * scale) + 0.5) + pheight;

        // Call the superclass implementation of onMeasure() to record our chosen
        // dimensions before returning.
        //noinspection SuspiciousNameCombination
        super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
      }
      else if (useWidthRatio) {

        // Determine the intrinsic aspect ratio (width:height) of the drawable.
        // If the width is zero, we're left with no choice but to call the
        // super based algorithm.
        final double dWidth = (double) d.getIntrinsicWidth();
        if (dWidth <= 0) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        // The width spec is passed through unchanged and only the height is forced. For example,
        // 300 px available and a 200x100 drawable give (300 * 100 / 200) = 150 plus vertical
        // padding.
        final double dHeight = (double) d.getIntrinsicHeight();

        // Calculate the required final size and record this.
        final int newHeight = (int) ((maxAvailableWidth * dHeight / dWidth) + 0.5) + pheight;

        // Call the superclass implementation of onMeasure() to record our chosen
        // dimensions before returning.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
      }
      else if (useHeightRatio) {

        // Determine the intrinsic aspect ratio (width:height) of the drawable.
        // If the height is zero, we're left with no choice but to call the
        // super based algorithm.
        final double dHeight = (double) d.getIntrinsicHeight();
        if (dHeight <= 0) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        // The height spec is passed through unchanged and only the width is forced. For example,
        // 300 px available and a 200x100 drawable give 600 plus horizontal padding.
        final double dWidth = (double) d.getIntrinsicWidth();

        // Calculate the required final size and record this.
        final int newWidth = (int) ((maxAvailableHeight * dWidth / dHeight) + 0.5) + pwidth;

        // Call the superclass implementation of onMeasure() to record our chosen
        // dimensions before returning.
        super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
      }
      else {

        // Call the superclass implementation of onMeasure() to record the
        // dimensions it calculated.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else {

      // Call the superclass implementation of onMeasure() to record the
      // dimensions it calculated.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  /**
   * Whether the height is derived from the available width and the drawable's
   * aspect ratio (mode bit 1).
   */
  private final boolean useWidthRatio;

  /**
   * Whether the width is derived from the available height and the drawable's
   * aspect ratio (mode bit 2).
   */
  private final boolean useHeightRatio;

  /**
   * Resource ID of an ancestor view whose size, scaled by the ratios, caps the
   * space available to the image, or NO_RATIO_VIEW_ID if none.
   */
  private final int ratioViewId;

  /** No ratio view set on the image view. */
  private static final int NO_RATIO_VIEW_ID = -1;

  /** Ratio applied to the ratio view's width to cap the available width. */
  private final double widthRatio;

  /** Ratio applied to the ratio view's height to cap the available height. */
  private final double heightRatio;

  /** Attribute indexes. */
  private final static int MODE = R.styleable.AspectRatioImageView_aspectMode;
  private final static int HEIGHT_RATIO = R.styleable.AspectRatioImageView_heightRatio;
  private final static int RATIO_VIEW_ID = R.styleable.AspectRatioImageView_ratioViewId;
  private final static int WIDTH_RATIO = R.styleable.AspectRatioImageView_widthRatio;
}

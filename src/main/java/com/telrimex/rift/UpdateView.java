/*
 * Builds a full-screen update screen from two layers: a Cover view that draws a background artwork
 * over a gradient, and a scrollable panel stacking a title, a heading, a horizontal progress bar
 * with a percentage label, a detail text and an optional button. On every measure pass, onMeasure
 * moves and resizes the panel so it fills the right part in landscape and the lower part in
 * portrait. Cover fits its art into the remaining area using the matching ratios (0.48 and 0.52).
 * showState is the only way to change what is shown; the constructor calls it once, so the screen
 * starts with an indeterminate bar and no button.
 */
package com.telrimex.rift;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

final class UpdateView extends FrameLayout {
  private static final int NIGHT = 0xff091a30;
  private static final int GOLD = 0xffffd46c;
  private final ScrollView panel;
  private final TextView heading;
  private final ProgressBar progress;
  private final TextView value;
  private final TextView detail;
  private final Button action;
  /**
   * Rounds to the nearest pixel: dp(24) at density 2.0 gives 48, and dp(1) at density 1.5 gives
   * 1.5, rounded to 2.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
  UpdateView(Activity activity) {
    super(activity);
    setBackgroundColor(NIGHT);
    // A clickable view consumes touches, so taps on empty areas do not reach views behind this
    // overlay.
    setClickable(true);
    setFocusable(true);
    setAccessibilityPaneTitle("Mise à jour de Conquest Protocol");
    // Added before the panel because FrameLayout draws children in order, which keeps the art
    // underneath.
    addView(new Cover(activity), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    panel = new ScrollView(activity);
    // Stretches the box to at least the panel height, so its centre gravity can centre short
    // content vertically.
    panel.setFillViewport(true);
    addView(panel, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    box.setPadding(dp(24), dp(14), dp(24), dp(20));
    // The panel's match-parent size set above is only provisional, since onMeasure overwrites
    // width, height and gravity before every measure.
    panel.addView(box, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    TextView title = label(activity, 27, GOLD, true);
    title.setText("CONQUEST PROTOCOL");
    // Shrinks the title from 27sp down to 16sp in 1sp steps until it fits the single line allowed
    // by setMaxLines(1).
    title.setAutoSizeTextTypeUniformWithConfiguration(16, 27, 1, TypedValue.COMPLEX_UNIT_SP);
    title.setMaxLines(1);
    title.setTypeface(Typeface.create("sans-serif-black", Typeface.ITALIC));
    title.setLetterSpacing(0.035f);
    title.setShadowLayer(dp(3), 0, dp(2), 0xff000000);
    box.addView(title);
    View rule = new View(activity);
    // Gold line fading out to transparent at both ends
    rule.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
        0x00ffd46c, GOLD, 0x00ffd46c}));
    LinearLayout.LayoutParams ruleLayout = new LinearLayout.LayoutParams(dp(206), dp(2));
    ruleLayout.setMargins(0, dp(6), 0, dp(18));
    box.addView(rule, ruleLayout);
    heading = label(activity, 20, 0xffffffff, true);
    heading.setAccessibilityHeading(true);
    // Makes screen readers announce heading changes made later through showState.
    heading.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    box.addView(heading, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    LinearLayout progressRow = new LinearLayout(activity);
    progressRow.setGravity(Gravity.CENTER_VERTICAL);
    progressRow.setPadding(0, dp(9), 0, dp(6));
    progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    GradientDrawable back = new GradientDrawable();
    back.setColor(0xff213c56);
    back.setCornerRadius(dp(7));
    back.setStroke(dp(1), 0xff657f97);
    GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0xffaef9ff, 0xff36d0ff, 0xff167ce3});
    fill.setCornerRadius(dp(7));
    LayerDrawable progressTrack = new LayerDrawable(new Drawable[] {
        back, new ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL)});
    // These ids let ProgressBar find the layers. It sets the level of the ClipDrawable at id
    // progress, which reveals the fill from the left in proportion to the progress.
    progressTrack.setId(0, android.R.id.background);
    progressTrack.setId(1, android.R.id.progress);
    progress.setProgressDrawable(progressTrack);
    // Clearing the tint keeps the gradient's own colours instead of tinting them with the theme
    // colour.
    progress.setProgressTintList(null);
    progress.setIndeterminateTintList(ColorStateList.valueOf(0xff49d6ff));
    progress.setContentDescription("Progression");
    // Zero width with weight 1 gives the bar all the row width left after the percentage label.
    progressRow.addView(progress, new LinearLayout.LayoutParams(0, dp(13), 1f));
    value = label(activity, 18, GOLD, true);
    value.setPadding(dp(12), 0, 0, 0);
    // The bar already exposes its progress to accessibility, so the label is skipped and the
    // number is not read twice.
    value.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    progressRow.addView(value);
    box.addView(progressRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    detail = label(activity, 15, 0xffe0edfa, false);
    detail.setLineSpacing(dp(2), 1f);
    box.addView(detail, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    action = new Button(activity);
    action.setAllCaps(false);
    action.setTextColor(0xff302007);
    action.setTypeface(Typeface.DEFAULT_BOLD);
    action.setTextSize(16);
    action.setMinHeight(dp(48));
    action.setPadding(dp(22), dp(9), dp(22), dp(9));
    GradientDrawable buttonBack = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0xffffeb93, 0xffffb52d, 0xffec9220});
    buttonBack.setCornerRadius(dp(11));
    buttonBack.setStroke(dp(1), 0xffffedac);
    action.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55452904), buttonBack, null));
    LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    buttonLayout.topMargin = dp(16);
    box.addView(action, buttonLayout);
    showState("Mise à jour", "", -1, null, null);
  }
  private static TextView label(Context context, int size, int color, boolean bold) {
    TextView result = new TextView(context);
    result.setGravity(Gravity.CENTER);
    result.setTextSize(size);
    result.setTextColor(color);
    if (bold) {
      result.setTypeface(Typeface.DEFAULT_BOLD);
    }
    return result;
  }
  // Landscape: panel on the right half; portrait: panel in the lower part below the art
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    boolean landscape = width > height;
    // The params are changed before super.onMeasure, so the panel is measured with its new size in
    // the same pass. Example: a 2000×1000 landscape screen at density 2 gives min(1120, 1040) =
    // 1040 wide and 1000 high. A 1080×2000 portrait screen at density 3 gives 1080 wide and 960
    // high.
    FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) panel.getLayoutParams();
    layout.width = Math.min(dp(560), landscape ? Math.round(width * 0.52f) : width);
    layout.height = landscape ? height : Math.round(height * 0.48f);
    layout.gravity = landscape ? Gravity.CENTER_VERTICAL | Gravity.RIGHT : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
  void showState(String title, String message, int percent, String buttonLabel, Runnable onButton) {
    // Scrolling back to the top happens only when the heading text changes, so repeated progress
    // updates under the same title keep the reader's scroll position.
    if (!TextUtils.equals(heading.getText(), title)) {
      heading.setText(title);
      panel.scrollTo(0, 0);
    }
    detail.setText(message);
    // A negative percent switches to an indeterminate bar and hides the number. Values above 100
    // are shown as 100.
    progress.setIndeterminate(percent < 0);
    value.setVisibility(percent < 0 ? View.GONE : View.VISIBLE);
    if (percent >= 0) {
      int clamped = Math.min(100, percent);
      // Animates only when progress does not go down; a drop, for example from 80 to 10, jumps
      // without animation.
      progress.setProgress(clamped, clamped >= progress.getProgress());
      // Puts a non-breaking space before the percent sign, so 42 is shown as "42 %" and the two
      // never wrap apart.
      value.setText(String.format(Locale.CANADA_FRENCH, "%d\u00a0%%", clamped));
    }
    // The button appears only when both a label and a callback are given. Text and listener are
    // still replaced while it is hidden, so an earlier callback never stays attached.
    action.setVisibility(buttonLabel == null || onButton == null ? View.GONE : View.VISIBLE);
    action.setText(buttonLabel);
    action.setOnClickListener(onButton == null ? null : view -> onButton.run());
  }
  private static final class Cover extends View {
    private final Matrix placement = new Matrix();
    private final Paint image = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shade = new Paint();
    private Bitmap art;
    Cover(Context context) {
      super(context);
      // The art is decoded once. On an IOException, art stays null, Cover then draws nothing, and
      // the plain NIGHT background shows through.
      try (InputStream input = context.getAssets().open(
          "classic/frontier/command-art/jenn-map.webp")) {
        art = BitmapFactory.decodeStream(input);
      } catch (IOException ignored) {
      }
    }
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      // Skips setup until the view has a real size. With no art, onDraw also returns early, so
      // placement and shade are never needed.
      if (art == null || width == 0 || height == 0) {
        return;
      }
      boolean landscape = width > height;
      float available = landscape ? width * 0.48f : width;
      float cover = landscape ? height : height * 0.52f;
      // The art gets the largest uniform scale that fits 90% of the width and 95% of the height.
      // Example: a 2000×1000 landscape view with 1000×800 art gives available 960 and cover 1000.
      // The scale is min(0.864, 1.1875) = 0.864, centred with x = 48 and moved down to y = 308.8,
      // so the art rests on the bottom edge of its area.
      float scale = Math.min(available * 0.90f / art.getWidth(), cover * 0.95f / art.getHeight());
      placement.setScale(scale, scale);
      placement.postTranslate((available - art.getWidth() * scale) * 0.5f,
          cover - art.getHeight() * scale);
      float dimension = landscape ? width : height;
      // The gradient runs along the width in landscape and along the height in portrait. CLAMP
      // keeps NIGHT past the 0.57 stop, so it blends into the panel's background colour.
      shade.setShader(new LinearGradient(0, 0, landscape ? dimension : 0,
          landscape ? 0 : dimension, new int[] {
              0xff364858, 0xff243847, NIGHT}, new float[] {0f, 0.32f, 0.57f},
          Shader.TileMode.CLAMP));
    }
    @Override
    protected void onDraw(Canvas canvas) {
      if (art == null) {
        return;
      }
      // drawPaint fills the whole canvas with the shaded gradient before the bitmap is drawn over
      // it.
      canvas.drawPaint(shade);
      canvas.drawBitmap(art, placement, image);
    }
  }
}

/*
 * A custom RelativeLayout that inflates a progress layout, adds a row of chevron images, and
 * animates dots after a main text line once a second through a Handler. Callers push values with
 * update and finish with complete or stop. The text setters cache the last string, so an unchanged
 * string skips the view write, and the ticker always redraws from the cached main text.
 */
package com.Android.Afaria.progressbar;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Android.Afaria.R;

public class DynamicProgressBar extends RelativeLayout{
  /**
   * new Handler() binds to the looper of the thread that builds this view, so the ticker's view
   * updates run on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Cycles 0 to 3 and picks how many dots advanceDots appends.
   */
  private int step = 0;
  private int progressAmount = 0;
  private View view;
  private String mainText = "";
  /**
   * Reposts itself after each tick, so the animation keeps running until its callbacks are
   * removed.
   */
  private Runnable ticker = new Runnable(){
    @Override
    public void run() {
      advanceDots();
      handler.postDelayed(this, 1000);
    }
  };
  private String subText = "";

  /* Constructor passes in how many chevrons to display */
  public DynamicProgressBar(Context context, int numChevrons) {
    super(context);
    // With this as the root, the layout is attached to this view and inflate returns this, so view
    // is the bar itself.
    view = LayoutInflater.from(context).inflate(R.layout.dynamic_progress_bar, this);

    LinearLayout ll = (LinearLayout) findViewById(R.id.ProgressImageLayout);
    // Weight 1 on each image shares the row width equally. A count of zero or less adds no
    // chevrons.
    for (int ii = 0; ii < numChevrons; ii++) {
      ImageView iv = new ImageView(context);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);

      iv.setImageResource(R.drawable.chevron);
      iv.setLayoutParams(layoutParams);
      iv.setScaleType(ImageView.ScaleType.FIT_XY);
      ll.addView(iv);
    }

    // The first tick comes one second after construction.
    handler.postDelayed(ticker, 1000);
  }


  private void setProgressAmount (int progress) {
    ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar);
    progressBar.setProgress(progress);
    progressAmount = progress;
  }


  /* Animates "..." in main text */
  private void advanceDots() {
    // Every suffix is three characters long, so the text keeps its length while the dots grow. For
    // example, step 2 shows mainText + ".. " and then moves step to 3.
    String s = "   ";

    switch (step) {
      case 0: s = "   "; break;
      case 1: s = ".  "; break;
      case 2: s = ".. "; break;
      case 3: s = "..."; break;
    }

    // Wraps from 3 back to 0, giving a four-tick cycle.
    if (step == 3) {
      step = 0;
    } else {
      step++;
    }

    ((TextView) findViewById(R.id.MainProgressText)).setText(mainText + s);
  }


  private void setMainText (String progressText) {
    if (!mainText.equals(progressText)) {
      TextView tv = (TextView) findViewById(R.id.MainProgressText);
      // The three trailing spaces match the empty-dot suffix until the next tick redraws the text.
      tv.setText(progressText + "   ");
      mainText = progressText;
    }
  }


  private void setSubText (String progressText) {
    if (!subText.equals(progressText)) {
      TextView tv = (TextView) findViewById(R.id.SubProgressText);
      tv.setText(progressText);
      subText = progressText;
      tv.setSelected(true);
    }
  }


  /* Stops the text animation */
  public void stop() {
    handler.removeCallbacks(ticker);
    ticker = null;
  }


  public void update (int progressAmount, String mainText, String subText) {
    setProgressAmount(progressAmount);
    setMainText(mainText);
    setSubText(subText);
  }


  public void complete (String mainText) {
    // Drops the pending tick so the dots stop, then fills the bar to 100 and clears the sub text.
    handler.removeCallbacks(ticker);
    setProgressAmount(100);
    setMainText(mainText);
    setSubText("");
  }


  public int getProgressAmount() {
    return progressAmount;
  }


  public View getView() {
    return view;
  }
}

/*
 * Loads the app's font assets into static typefaces shared across the process and applies them to
 * text views. init must run first, since the setters only read fields that init fills; before that
 * the fields are null. Each setter casts its argument to TextView, so passing any other view
 * throws ClassCastException.
 */
package com.beltador.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.beltador.quizoo.R;

/**
 * Utility-Klasse um komfortabel Fonts anwenden zu koennen, und aktuellen Font global zu verwalten.
 */
public class FontUtil {

  private static Typeface myTypeface;

  private static Typeface myTypefaceBold;

  private static Typeface myTypefaceLogo;

  private static Typeface myTypefaceIcon;

  private static String font;

  private static String fontBold;

  private static String fontLogo;

  private static String fontIcon;

  private static int shadowColor = 0xFF333333;

  /**
   * Font file names come from string resources, and each call reads them from assets again;
   * SendMessage calls this in every onCreate.
   */
  public static void init(Context c) {
    font = c.getString(R.string.font_normal);
    fontBold = c.getString(R.string.font_bold);
    fontLogo = c.getString(R.string.font_bold);
    fontIcon = c.getString(R.string.font_icon);
    myTypeface = Typeface.createFromAsset(c.getAssets(), font);
    myTypefaceBold = Typeface.createFromAsset(c.getAssets(), fontBold);
    myTypefaceLogo = Typeface.createFromAsset(c.getAssets(), fontLogo);
    myTypefaceIcon = Typeface.createFromAsset(c.getAssets(), fontIcon);
  }

  /**
   * Adds a shadow with radius 1 and offset (1, 1) in shadowColor.
   */
  public static void applyFontLogo(TextView textView) {
    textView.setTypeface(myTypefaceLogo, Typeface.NORMAL);
    textView.setShadowLayer(1, 1, 1, shadowColor);
  }

  public static void setFontNormal(View textView) {
    ((TextView) textView).setTypeface(myTypeface, Typeface.NORMAL);
  }

  public static void setFontIcon(View view) {
    ((TextView) view).setTypeface(myTypefaceIcon, Typeface.NORMAL);
  }

  public static void setFontBold(View textView) {
    ((TextView) textView).setTypeface(myTypefaceBold, Typeface.NORMAL);
  }

  public static Typeface getTypefaceNormal() {
    return myTypeface;
  }

}

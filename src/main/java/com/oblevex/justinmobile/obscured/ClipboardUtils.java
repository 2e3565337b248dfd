/*
 * Wraps the Android clipboard service. copyText and readClipboard use the older text-only manager,
 * while the API 11 methods place a plain-text clip or read the primary clip's item count or first
 * item as text.
 */
package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.text.ClipboardManager;

public class ClipboardUtils {
  @SuppressWarnings("deprecation")
  public static void copyText(Context context, String text) {
    // Each call looks the service up again from the given context; nothing is cached.
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setText(text);
  }

  @SuppressWarnings("deprecation")
  public static void readClipboard(Context context) {
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.getText();
  }

  @TargetApi(11)
  public static void copyPlainText(Context context, String text) {
    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
      context.getSystemService(Context.CLIPBOARD_SERVICE);
    // Creates a new text clip to put on the clipboard
      ClipData clip = ClipData.newPlainText(null, text);
      clipboard.setPrimaryClip(clip);
  }

  @TargetApi(11)
  public static int getClipItemCount(Context context) {
    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
      context.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clipData = clipboard.getPrimaryClip();
    // A missing primary clip counts as zero items.
    return clipData == null ? 0 : clipData.getItemCount();
  }

  @TargetApi(11)
  public static String getClipTextIfItems(Context context, int minimumItems) {
    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
            context.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clipData = clipboard.getPrimaryClip();
    if (clipData != null	&& clipData.getItemCount() >= minimumItems) {
      return String.valueOf(clipData.getItemAt(0).coerceToText(context));
    }
    return null;
  }

  @TargetApi(11)
  public static String getClipText(Context context) {
    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
      context.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clipData = clipboard.getPrimaryClip();
    // Behaves like getClipTextIfItems with a minimum of one item.
    if (clipData != null	&& clipData.getItemCount() > 0) {
      return String.valueOf(clipData.getItemAt(0).coerceToText(context));
    }
    return null;
  }

}

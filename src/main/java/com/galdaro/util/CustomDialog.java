/*
 * Builds a plain dialog whose content is a vertical layout holding the message text above a single
 * button. Builder collects the title, message, button text and listener, and create assembles the
 * views. Each setter returns the Builder so calls can be chained, and create only builds the
 * dialog; the caller must call show on the result.
 */
package com.galdaro.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提示框：标题、内容和一个确定按钮
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * The button forwards each click to positiveButtonClickListener without checking it, so
		 * setPositiveButton must have supplied a listener before the button is pressed.
		 */
		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			dialog.setTitle(title);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView tv = new TextView(context);
			tv.setText(message);
			layout.addView(tv);
			Button button = new Button(context);
			button.setText(positiveButtonText);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The dialog does not dismiss itself here; closing it is up to the listener,
					// which receives this dialog and BUTTON_POSITIVE.
					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			layout.addView(button);
			dialog.setContentView(layout);
			return dialog;
		}
	}
}

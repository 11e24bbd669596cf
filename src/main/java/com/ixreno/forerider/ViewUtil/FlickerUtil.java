/*
 * Makes a TextView blink between transparent and red text once per second, and stops the blink
 * with the text left red. A Timer thread posts empty messages to a Handler, which changes the
 * color and flips the shared change flag to pick the next one. Each start call replaces the
 * handler, timer and task held in the fields.
 */
package com.ixreno.forerider.ViewUtil;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class FlickerUtil {

	private static FlickerUtil instance = new FlickerUtil();
	private Timer textViewTimer;
	private TimerTask textViewTask;
	private Timer imageViewTimer;
	private TimerTask imageViewTask;
	private boolean change;
	private Handler handler;

	private FlickerUtil() {
		super();
	}

	public static synchronized FlickerUtil getInstance() {
		return instance;

	}

	public void startTextFlicker(final TextView textView) {
		// 创建handler对象
		handler = new Handler() {
			public void dispatchMessage(android.os.Message msg) {
				// Starting from false, the first tick shows red, the next hides the text, and so
				// on in turn.
				if (change) {
					change = false;
					textView.setTextColor(Color.TRANSPARENT);
				} else {
					change = true;
					textView.setTextColor(Color.RED);
				}
			};
		};
		textViewTimer = new Timer();
		textViewTask = new TimerTask() {
			@Override
			public void run() {
				// This runs on the Timer's own thread, so it only sends a message and the Handler
				// does the view change.
				Message msg = new Message();
				handler.sendMessage(msg);

			}
		};
		// The first tick fires at once, then one every 1000 ms, so a full red and hidden cycle
		// takes two seconds.
		textViewTimer.schedule(textViewTask, 0, 1000);
	}

	public void stopTextFlicker(final TextView textView) {
		if (textViewTask != null) {
			textViewTask.cancel();
		}
        if(textViewTimer!=null){
		textViewTimer.cancel();
        }
		// Red is the resting color, whichever state the last tick left.
		textView.setTextColor(Color.RED);
	}
}

/*
 * Toast whose view is inflated from the xu_toast layout, with the message put into its text view
 * from either a string resource id or a string. Both factories set the duration and return the
 * toast without showing it, so callers still call show().
 */
package com.ixvatra.api;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xu.xutvgame.R;

public class XuToast extends Toast {
	public XuToast(Context context) {
		super(context);
	}

	public static XuToast makeText(Context context, int id, int duration) {
		XuToast toast = new XuToast(context);
		View v = LayoutInflater.from(context).inflate(R.layout.xu_toast, null);
		TextView txv = (TextView) v.findViewById(R.id.TxvXuToastText);
		txv.setText(id);
		toast.setView(v);
		toast.setDuration(duration);
		return toast;
	}

	public static XuToast makeText(Context context, String text, int duration) {
		XuToast toast = new XuToast(context);
		View v = LayoutInflater.from(context).inflate(R.layout.xu_toast, null);
		TextView txv = (TextView) v.findViewById(R.id.TxvXuToastText);
		txv.setText(text);
		toast.setView(v);
		toast.setDuration(duration);
		return toast;
	}

}

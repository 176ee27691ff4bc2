/*
 * Manages a chat row that names the users currently typing and hides itself when nobody is.
 * newInstance inflates the layout, and the caller adds getView to its own hierarchy.
 * setTypingUsers then rewrites the text and visibility on each change.
 */
package com.brateria.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brateria.model.User;
import com.brateria.util.CollectionUtils;
import com.brateria.util.StringUtils;

import java.util.Collection;
import java.util.List;

import im.dasher.R;
import rx.functions.Func1;

class TypingIndicator {
	public static TypingIndicator newInstance(Context ctx, ViewGroup root) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		// attachToRoot is false, so root only supplies layout parameters and the caller must add
		// the view itself.
		View view = inflater.inflate(R.layout.activity_chat_typing_item, root, false);
		TextView name = (TextView) view.findViewById(R.id.typing_indicator);
		return new TypingIndicator(view, name);
	}

	private final View rootView;
	private final TextView textView;

	private TypingIndicator(View rootView, TextView textView) {
		this.rootView = rootView;
		this.textView = textView;
	}

	public View getView() {
		return rootView;
	}

	/**
	 * An empty list hides the row. Otherwise joinForDisplay joins the users' first names with the
	 * series separator and the separate last-item separator. The plural form of the typing text is
	 * chosen from the number of users, with the joined names as its argument.
	 */
	public void setTypingUsers(List<User> currentlyTypingUsers) {
		if (currentlyTypingUsers.isEmpty()) {
			rootView.setVisibility(View.GONE);
		} else {
			Resources res = rootView.getResources();
			String separator = res.getString(R.string.series_separator);
			String lastSep = res.getString(R.string.series_separator_last);
			String namesString = StringUtils.joinForDisplay(firstNames(currentlyTypingUsers), separator, lastSep);
			String text = res.getQuantityString(R.plurals.chat__typing, currentlyTypingUsers.size(), namesString);
			textView.setText(text);
			rootView.setVisibility(View.VISIBLE);
		}
	}

	private static List<String> firstNames(Collection<User> users) {
		return CollectionUtils.map(users, new Func1<User, String>() {
			@Override
			public String call(User user) {
				return user.getFirstName();
			}
		});
	}
}

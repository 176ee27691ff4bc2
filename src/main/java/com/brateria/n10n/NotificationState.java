/*
 * Keeps a newest-first list of NotificationData for one file in app-private storage and persists
 * it as UTF-8 JSON through the shared Gson instance. loadNotificationState rebuilds a state from
 * that file and falls back to an empty list on any failure. Callers then edit it through add,
 * clearChannel and clear, and save writes the whole list back, or deletes the file when the list
 * is empty.
 */
package com.brateria.n10n;

import android.content.Context;

import com.google.gson.Gson;
import com.brateria.model.n10n.NotificationData;
import com.brateria.util.GsonUtils;
import com.brateria.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class NotificationState {

	/**
	 * Generic list type that load hands to Gson, because the element type of a raw List is erased
	 * at runtime.
	 */
	private static final Type typeListNotificationData =
		GsonUtils.staticType(LinkedList.class,NotificationData.class);
	
	private static final Gson gson = GsonUtils.uniqueInstance();
	
	private Context context;
	private String fileName;
	private List<NotificationData> notificationDatas;
	
	public NotificationState(final Context context, final String fileName,
	                          List<NotificationData> notificationDatas) {
		this.context = context;
		this.fileName = fileName;
		// A non-null list is kept by reference, not copied, so later edits here also change the
		// caller's list.
		this.notificationDatas = (null != notificationDatas ? notificationDatas : new LinkedList<NotificationData>());
	}
	
	public NotificationState(final Context context, final String fileName) {
		this(context,fileName,null);
	}

	public List<NotificationData> getNotificationDatas() {
		// Read-only view over the live list, so it reflects later add, clearChannel and clear
		// calls.
		return Collections.unmodifiableList(notificationDatas);
	}
	
	public void add(final NotificationData item) {
		// Inserting at the head keeps the newest item first; on a LinkedList this takes constant
		// time.
		notificationDatas.add(0, item);
	}
	
	public void clearChannel(final long channelId) {
		final Iterator<NotificationData> notificationDatasIterator = notificationDatas.iterator();
		while (notificationDatasIterator.hasNext()) {
			final NotificationData notificationData = notificationDatasIterator.next();
			// Items without a channel are always kept; only items whose channel id equals
			// channelId are removed, through the iterator, which avoids a
			// ConcurrentModificationException.
			if (null != notificationData.getChannel() && notificationData.getChannel().getId()==channelId) {
				notificationDatasIterator.remove();
			}
		}
	}
	
	public void clear() {
		notificationDatas.clear();
	}
	
	/**
	 * Writes notificationDatas to fileName, overwriting previous values.
	 */
	public void save() {
		OutputStreamWriter out = null;
		try {
			// if arrayList is empty, just delete the file and get out of here
			if (notificationDatas.isEmpty()) {
				// An empty list leaves no file at all, so the next load hits FileNotFoundException
				// and starts empty.
				context.deleteFile(fileName);
				return;
			}
			
			// delete the old file (if it exists) and write the new items
			out = new OutputStreamWriter(context.openFileOutput(fileName, 0), "UTF-8");
			gson.toJson(notificationDatas, out);
			out.close();
		} catch (final IOException e) {
			Log.e("GcmIntentService","error saving notificationState.json",e);
		} finally {
			if (null != out) {
				try { out.close(); } catch (final IOException e) {}
			}
		}
	}

	static NotificationState loadNotificationState(final Context context, final String fileName) {
		NotificationState returnNotificationState;
		InputStreamReader in = null;
		try {
			in = new InputStreamReader(context.openFileInput(fileName),"UTF-8");
			List<NotificationData> notificationDatas =
					gson.fromJson(in,typeListNotificationData);
			// Gson returns null for an empty file, which becomes an empty list here.
			if (null == notificationDatas) {
				notificationDatas = new LinkedList<>();
			}
			returnNotificationState = new NotificationState(context,fileName,notificationDatas);
		} catch (final FileNotFoundException e) {
			returnNotificationState = new NotificationState(context,fileName);
		} catch (final IOException e) {
			Log.e("GcmIntentService","error loading notificationState.json",e);
			returnNotificationState = new NotificationState(context,fileName);
		} catch (final Exception e) {
			Log.e("loadNotificationState",e.getMessage());
			returnNotificationState = new NotificationState(context,fileName);
		} finally {
			if (null != in) {
				try { in.close(); } catch (final IOException e) {}
			}
		}
		return returnNotificationState;
	}
	
}

/*
 * Fetches an XML feed over HTTP, or reads one from a stream, and turns it into a list of menu
 * groups, each an Entry holding SlidingItem rows. readFeed reads the root's attributes into
 * SlidingLobby, then calls readEntry for each entry element, which calls readItem for each item
 * element; other elements are skipped whole. Items whose game id appears in a stored comma list
 * get status 5 and are gathered in mGameList. That list becomes the first group, led by an item
 * for the running app.
 */
package com.lannoria.slidingmenu;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.Xml;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.ttgame.update.UpdateVersionControl;
import com.lannoria.platform.ttgame.util.PreferencesGameUtils;
import com.lannoria.slidingfragment.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SlidingXmlParser {

	/**
	 * Collects stored-list items across all entries; readFeed hands it to the first group and then
	 * sets the field to null.
	 */
	List<SlidingItem> mGameList = new ArrayList<SlidingItem>();
	// We don't use namespaces
	private static final String ns = null;

	/**
	 * writeToParcel and the Parcel constructor use the same field order, which must stay in step.
	 */
	public static class Entry implements Parcelable{
		public final int id;
		public final String label;
		public final String iconName;
		public final String iconUrl;
		public List<SlidingItem> items = new ArrayList<SlidingItem>();

		private Entry(int id, String label, String iconName, String iconUrl,
				List<SlidingItem> items) {
			super();
			this.id = id;
			this.label = label;
			this.iconName = iconName;
			this.iconUrl = iconUrl;
			this.items = items;
		}

		@Override
		public int describeContents() {
			return 0;
		}
	
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeString(label);
			dest.writeString(iconName);
			dest.writeString(iconUrl);
			dest.writeTypedList(items);
		}

		public Entry(Parcel p){
			id = p.readInt();
			label = p.readString();
			iconName = p.readString();
			iconUrl = p.readString();
			// Fills the list created by the field initializer, so items is not null after
			// unparcelling.
			p.readTypedList(items, SlidingItem.CREATOR);
		}
		
		public static final Parcelable.Creator<Entry> CREATOR = new Parcelable.Creator<Entry>() {
			
			@Override
			public Entry[] newArray(int size) {
				return new Entry[size];
			}
			
			@Override
			public Entry createFromParcel(Parcel source) {
				return new Entry(source);
			}
		};
		
	}

	/**
	 * Set from the feed root before any entry is read, because readEntry uses it to choose which
	 * province ranks first.
	 */
	String mobileIMSIs;
	public ArrayList<Entry> parse(String urlString) throws XmlPullParserException,
			IOException {
		InputStream stream = null;
		try {
			stream = downloadUrl(urlString);
			return parse(stream);
			// Makes sure that the InputStream is closed after the app is
			// finished using it.
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}
	
	public ArrayList<Entry> parse(InputStream in) throws XmlPullParserException,
			IOException {

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect it; nextTag moves to the root start tag that
			// readFeed requires.
			parser.setInput(in, null);
			parser.nextTag();
			return readFeed(parser);
		} finally {
			in.close();
		}
	}

	private ArrayList<Entry> readFeed(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		ArrayList<Entry> entries = new ArrayList<Entry>();

		parser.require(XmlPullParser.START_TAG, ns, "feed");
		// Missing or non-numeric attributes become 0 through parseInt, so an absent lobbyEnable
		// leaves the lobby disabled.
		int sec = parseInt(parser.getAttributeValue(ns, "shakeTim"));
		int lobbyEnable = parseInt(parser.getAttributeValue(ns, "lobbyEnable"));
		mobileIMSIs = parser.getAttributeValue(ns, "mobileIMSIs");
		
		SlidingLobby.setShakeTim(sec);
		SlidingLobby.setLobbyEnable(lobbyEnable == 1);
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("entry")) {
				entries.add(readEntry(parser));
			} else {
				skip(parser);
			}
		}
		// The running app's item goes first in its group, and the group is inserted at index 0
		// ahead of all feed groups.
		mGameList.add(0, getDefaultItem());
		Entry entry = new Entry(0, BaseHelper.getString(R.string.my_game), "group_center", null, mGameList);
		entries.add(0, entry);
		mGameList = null;
		return entries;
	}

	private SlidingItem getDefaultItem(){
		SlidingItem item = new SlidingItem(0, BaseHelper.getAppName(), null);
		item.setStatus(5);
		item.setIcon("ic_launcher_mini", null);
		// Math.random()*100000%40 lies in [0,40), so rate lies in [0.8,1.2) and the count falls
		// between 120000 and 179999.
		double rate = 0.8 + (Math.random()*100000%40)*0.01;
		int players = (int) (150000 * rate);
		item.setPlayers(players);
		item.setGameId(AppConfig.appId);
		item.setGameInfo(UpdateVersionControl.getNowVersion(AppConfig.appId), AppConfig.channel);
		return item;
	}
	
	private Entry readEntry(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "entry");
		int id = parseInt(parser.getAttributeValue(ns, "id"));
		String label = parser.getAttributeValue(ns, "label");
		String iconName = parser.getAttributeValue(ns, "iconName");
		String iconUrl = parser.getAttributeValue(ns, "iconUrl");
		
		List<SlidingItem> items = new ArrayList<SlidingItem>();
		String gameList = PreferencesGameUtils.getInstance("365youSDKLobby").getString("game_list", "");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("item")) {
				SlidingItem item = readItem(parser, gameList);
				// Items for the running app are left out; items whose province matches the code
				// from mobileIMSIs are inserted at index 0, so they come first, in reverse feed
				// order.
				if(item.gameId != AppConfig.appId){
					if(item.province == BaseHelper.getProvinceCode(mobileIMSIs)){
						items.add(0, item);
					} else
						items.add(item);
				}
			} else {
				skip(parser);
			}
		}

		return new Entry(id, label, iconName, iconUrl, items);
	}

	private SparseBooleanArray addedGameIds = new SparseBooleanArray();
	private SlidingItem readItem(XmlPullParser parser, String gameList)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "item");
		int type = parseInt(parser.getAttributeValue(ns, "action"));
		String label = parser.getAttributeValue(ns, "label");
		String url = parser.getAttributeValue(ns, "url");
		SlidingItem item = new SlidingItem(type, label, url);
		
		int tag = parseInt(parser.getAttributeValue(ns, "tag"));
		String iconName = parser.getAttributeValue(ns, "iconName");
		String iconUrl = parser.getAttributeValue(ns, "iconUrl");
		String logoName = parser.getAttributeValue(ns, "logoName");
		String logoUrl = parser.getAttributeValue(ns, "logoUrl");
		String tips = parser.getAttributeValue(ns, "tips");
		String gameId = parser.getAttributeValue(ns, "gameId");
		String players = parser.getAttributeValue(ns, "players");
		String isRecommend = parser.getAttributeValue(ns, "isRecommend");
		
		if(!TextUtils.isEmpty(gameId)){
			item.setGameId(parseInt(gameId));
			// The stored list holds each installed id followed by a comma.
			if(!TextUtils.isEmpty(gameList) && ("," + gameList).indexOf("," + gameId + ",") >= 0){
				item.setStatus(5);
				// addedGameIds keeps one entry per game id in mGameList even when the same game appears
				// under several entries.
				if(!addedGameIds.get(item.gameId))
					mGameList.add(item);
				addedGameIds.put(item.gameId, true);
			}
		}
		item.setTag(tag);
		item.setIcon(iconName, iconUrl);
		item.setLogo(logoName, logoUrl);
		item.setTips(tips);
		
		if(!TextUtils.isEmpty(isRecommend) && isRecommend.equalsIgnoreCase("1")){
			item.setRecommend(true);
		}
		
		// Uses the same random rate as the default item, so 1000 becomes somewhere from 800 to
		// 1199.
		if(!TextUtils.isEmpty(players)){
			double rate = 0.8 + (Math.random()*100000%40)*0.01;
			int iPlayers = (int) (Integer.parseInt(players) * rate);
			item.setPlayers(iPlayers);
		}
		// Action 0 reads version, province and channel; action 1 reads a package name; other
		// actions read neither.
		if(type == 0){
			String version = parser.getAttributeValue(ns, "version");
			int province = parseInt(parser.getAttributeValue(ns, "province"));
			String channel = parser.getAttributeValue(ns, "channel");
			item.setGameInfo(version, channel);
			item.setProvince(province);
		} else if(type == 1) {
			String packageName = parser.getAttributeValue(ns, "package");
			item.setPackageName(packageName);
		} 
		// An item must have no child elements: nextTag passes whitespace to the closing tag, and
		// require throws otherwise.
		parser.nextTag();

		parser.require(XmlPullParser.END_TAG, ns, "item");
		return item;
	}

	/**
	 * Returns 0 for null or non-numeric input, since Integer.parseInt throws NumberFormatException
	 * for both.
	 */
	private int parseInt(String str){
		int res = 0;
		try{
			res = Integer.parseInt(str);
		}catch (NumberFormatException e) {}
		return res;
	}
	private void skip(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Counts nesting to step past the whole subtree; for <a><b/></a> starting at a, depth goes
		// 2, 1, 0 and stops on a's end tag.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	private InputStream downloadUrl(String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Timeouts of 10 and 15 seconds; either expiring raises an IOException out of parse.
		conn.setReadTimeout(10000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		// Starts the query
		conn.connect();
		return conn.getInputStream();
	}
	
}

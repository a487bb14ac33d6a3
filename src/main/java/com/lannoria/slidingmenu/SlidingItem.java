/*
 * Data for one lobby entry, filled through the constructor and setters and carried between
 * activities as a Parcelable. The boolean travels as an int 0 or 1. Equality and hashing use only
 * gameId and url, so status, progress and display fields never affect identity.
 */
package com.lannoria.slidingmenu;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 轮播框中的一个游戏项。
 * Fields are written and read in the same order, so writeToParcel and the Parcel constructor
 * must change together.
 */
public class SlidingItem implements Parcelable {
	/** 0: 游戏, 1: 应用(package) */
	public int type;
	public String label;
	public String url;
	/** 1 未下载, 2 下载中, 3 暂停, 4 安装中, 5 已安装 */
	public int status = 1;
	/** 下载进度(0-100) */
	public int downloadPoint;
	public int gameId;
	public String version;
	public String channel;
	public int province;
	public String packageName;
	/** 1: hot, 2: new */
	public int tag;
	public String iconName;
	public String iconUrl;
	public String logoName;
	public String logoUrl;
	public String tips;
	public int players;
	public boolean isRecommend;

	public SlidingItem(int type, String label, String url) {
		this.type = type;
		this.label = label;
		this.url = url;
	}

	/**
	 * Reads 8 ints and 10 strings in writeToParcel's order. The parcelled status replaces the
	 * default 1 that only the three-argument constructor leaves.
	 */
	public SlidingItem(Parcel p) {
		type = p.readInt();
		label = p.readString();
		url = p.readString();
		status = p.readInt();
		downloadPoint = p.readInt();
		gameId = p.readInt();
		version = p.readString();
		channel = p.readString();
		province = p.readInt();
		packageName = p.readString();
		tag = p.readInt();
		iconName = p.readString();
		iconUrl = p.readString();
		logoName = p.readString();
		logoUrl = p.readString();
		tips = p.readString();
		players = p.readInt();
		// Any value other than 1 reads as false; writeToParcel only writes 0 or 1.
		isRecommend = p.readInt() == 1;
	}

	@Override
	public int describeContents() {
		// No file descriptors are stored, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(label);
		dest.writeString(url);
		dest.writeInt(status);
		dest.writeInt(downloadPoint);
		dest.writeInt(gameId);
		dest.writeString(version);
		dest.writeString(channel);
		dest.writeInt(province);
		dest.writeString(packageName);
		dest.writeInt(tag);
		dest.writeString(iconName);
		dest.writeString(iconUrl);
		dest.writeString(logoName);
		dest.writeString(logoUrl);
		dest.writeString(tips);
		dest.writeInt(players);
		dest.writeInt(isRecommend ? 1 : 0);
	}

	/**
	 * The Parcelable mechanism looks up this static field by name to rebuild items, for example
	 * from Intent extras.
	 */
	public static final Parcelable.Creator<SlidingItem> CREATOR = new Parcelable.Creator<SlidingItem>() {

		@Override
		public SlidingItem[] newArray(int size) {
			return new SlidingItem[size];
		}

		@Override
		public SlidingItem createFromParcel(Parcel source) {
			return new SlidingItem(source);
		}
	};

	/**
	 * 同一游戏(gameId与url相同)在不同分组中、或经过Intent传递后, 仍视为同一项。
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof SlidingItem))
			return false;
		SlidingItem other = (SlidingItem) o;
		// TextUtils.equals treats two null urls as equal, so two items with gameId 204 and no url
		// match even when their labels differ.
		return gameId == other.gameId && TextUtils.equals(url, other.url);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal items share a hash. A null url adds 0, so
		// gameId 204 with no url hashes to 31*204 = 6324.
		return 31 * gameId + (url == null ? 0 : url.hashCode());
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPlayers() {
		return players;
	}

	public void setPlayers(int players) {
		this.players = players;
	}

	/**
	 * gameId is part of equals and hashCode; changing it while the item is a key in a hash-based
	 * collection leaves it under its old hash there.
	 */
	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public void setGameInfo(String version, String channel) {
		this.version = version;
		this.channel = channel;
	}

	public void setProvince(int province) {
		this.province = province;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public void setIcon(String iconName, String iconUrl) {
		this.iconName = iconName;
		this.iconUrl = iconUrl;
	}

	public void setLogo(String logoName, String logoUrl) {
		this.logoName = logoName;
		this.logoUrl = logoUrl;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}

	public void setRecommend(boolean isRecommend) {
		this.isRecommend = isRecommend;
	}
}

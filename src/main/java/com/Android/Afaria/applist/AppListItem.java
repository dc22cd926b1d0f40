package com.Android.Afaria.applist;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * One entry of the app catalogue: an app or a category, filled by AppListLoader from one
 * <packageDescription> of the package list and then given its local install state by
 * AppListManager and its downloads by AppDownloader.
 */
public class AppListItem {
	public enum CategoryType { None, Normal, All, Enterprise, Play }

	// One type-8 url of an app: uri and hash as the server lists them; id is the name the
	// content url is built with, key the name the cached file is built from.
	public static class ScreenshotDetail {
		public String uri;
		public String hash;
		public String id;
		public String key;
	}

	// Bits of <attrib>: 0x1 required, 0x2 install into the Knox container, 0x4 start once
	// installed, 0x40 featured.
	public static final int ATTRIB_REQUIRED = 0x1;
	public static final int ATTRIB_KNOX = 0x2;
	public static final int ATTRIB_START_AFTER_INSTALL = 0x4;

	// 0 app, 1 category, 2 disabled row
	public int mItemType;
	public String mName;
	public String mDispName;
	public String mDesc;
	public String mApplicationId;
	public String mRemoteVersion;
	public String mSiteUpdated;
	public int mAttributes;
	public boolean mAppStore;
	// Categories made from an app's category name are never given a type, so they are Normal.
	public CategoryType mCategoryType = CategoryType.Normal;
	public List<String> mCategory;
	public String mCategoryDisplay;
	public List<Integer> mAppRecords;

	public String mPackageName;
	public String mPackageFileName;
	public String mPackageContentType;
	public int mPackageSize;
	public String mIconURI;
	public String mIconContentType;
	public String mPackageIconHash;
	public String mLargeIconURI;
	public String mLargeIconContentType;
	public String mPackageLargeIconHash;
	public String mImageURI;
	public String mPackageImageHash;
	public List<ScreenshotDetail> mScreenshotDetails;
	public String mAdminDescriptionURI;
	public String mPackageDescriptionHash;
	public String mPackageServerOffloadName;
	public int mPackageServerOffloadType;
	public String mPackageServerOffloadContentType;
	public String mPackageServerOffloadUrl;

	// Local state
	public boolean mInstalled;
	public boolean mHasUpdate;
	public boolean mInstalling;
	public String mLocalVersion;
	public int mLocalVersionCode;
	public Drawable mIcon;
	public AppDownloader mDownload;
	public AppDownloader mDownloadCache;

	public boolean isRequired() {
		return (mAttributes & ATTRIB_REQUIRED) != 0;
	}

	public boolean isKnox() {
		return (mAttributes & ATTRIB_KNOX) != 0
				|| (mPackageName != null && mPackageName.startsWith("sec_container_1."));
	}

	public boolean startAfterInstall() {
		return (mAttributes & ATTRIB_START_AFTER_INSTALL) != 0;
	}

	// Take the server data and fresh install state of a newly loaded item, keeping this object
	// (screens and downloads hold it) with its icon and downloads.
	public void Update(AppListItem fresh, int index) {
		mItemType = fresh.mItemType;
		mName = fresh.mName;
		mDispName = fresh.mDispName;
		mDesc = fresh.mDesc;
		mApplicationId = fresh.mApplicationId;
		mRemoteVersion = fresh.mRemoteVersion;
		mSiteUpdated = fresh.mSiteUpdated;
		mAttributes = fresh.mAttributes;
		mAppStore = fresh.mAppStore;
		mCategoryType = fresh.mCategoryType;
		mCategory = fresh.mCategory;
		mCategoryDisplay = fresh.mCategoryDisplay;
		mAppRecords = fresh.mAppRecords;
		mPackageName = fresh.mPackageName;
		mPackageFileName = fresh.mPackageFileName;
		mPackageContentType = fresh.mPackageContentType;
		mPackageSize = fresh.mPackageSize;
		mIconURI = fresh.mIconURI;
		mIconContentType = fresh.mIconContentType;
		mPackageIconHash = fresh.mPackageIconHash;
		mLargeIconURI = fresh.mLargeIconURI;
		mLargeIconContentType = fresh.mLargeIconContentType;
		mPackageLargeIconHash = fresh.mPackageLargeIconHash;
		mImageURI = fresh.mImageURI;
		mPackageImageHash = fresh.mPackageImageHash;
		mScreenshotDetails = fresh.mScreenshotDetails;
		mAdminDescriptionURI = fresh.mAdminDescriptionURI;
		mPackageDescriptionHash = fresh.mPackageDescriptionHash;
		mPackageServerOffloadName = fresh.mPackageServerOffloadName;
		mPackageServerOffloadType = fresh.mPackageServerOffloadType;
		mPackageServerOffloadContentType = fresh.mPackageServerOffloadContentType;
		mInstalled = fresh.mInstalled;
		mHasUpdate = fresh.mHasUpdate;
		mLocalVersion = fresh.mLocalVersion;
		mLocalVersionCode = fresh.mLocalVersionCode;
		if (mDownload == null) {
			mInstalling = fresh.mInstalling;
		}
	}
}
